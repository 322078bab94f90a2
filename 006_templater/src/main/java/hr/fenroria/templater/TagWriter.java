/*
 * Turns sink calls into tag records appended to the provider's tag list, each stamped with the
 * writer's fixed position as its index; openBlock adds a block record and then gathers one child
 * sink per entry from the provider.
 */
package hr.fenroria.templater;

final class TagWriter
  implements TagSink
{
  private final ElementProvider tags;
  private final int position;

  TagWriter(ElementProvider tags, int position)
  {
    this.tags = tags;
    this.position = position;
  }

  @Override
  public final void addValue(String name, Object value)
  {
    NamedTag tag;
    (tag = new NamedTag()).name = name;
    tag.index = this.position;
    tag.value = new ValueHolder(value);
    this.tags.tags.add(tag);
  }

  @Override
  public final void addIndexedValue(String name, int index, Object value)
  {
    IndexedTag tag;
    (tag = new IndexedTag()).name = name;
    tag.index = this.position;
    tag.position = index;
    tag.value = new ValueHolder(value);
    this.tags.tags.add(tag);
  }

  @Override
  public final void addNames(String[] names, int count)
  {
    NameArrayTag tag;
    (tag = new NameArrayTag()).names = names;
    tag.index = this.position;
    tag.position = count;
    this.tags.tags.add(tag);
  }

  @Override
  public final void addPositions(Templater.TagPosition[] positions, int count)
  {
    PositionArrayTag tag;
    (tag = new PositionArrayTag()).positions = positions;
    tag.index = this.position;
    tag.count = count;
    this.tags.tags.add(tag);
  }

  @Override
  public final TagSink[] openBlock(int count)
  {
    // A negative count records nothing and yields an empty array; zero still records a block with
    // count zero.
    if (count < 0) {
      return new TagSink[0];
    }
    BlockTag blockTag;
    (blockTag = new BlockTag()).index = this.position;
    blockTag.count = count;
    this.tags.tags.add(blockTag);
    // For count 3 the block record is appended first, then nextSink is called three times, filling
    // sinks[0] to sinks[2] in order.
    TagSink[] sinks = new TagSink[count];
    for (int i = 0; i < count; i++) {
      sinks[i] = this.tags.nextSink();
    }
    return sinks;
  }
}
