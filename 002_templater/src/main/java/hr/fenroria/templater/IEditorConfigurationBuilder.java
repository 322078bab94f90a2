package hr.fenroria.templater;

import java.util.Map;

/** Template editor configuration builder */
public interface IEditorConfigurationBuilder {
    /**
     * Enables the tags management control.
     * @param enabled set to {@code true} to enable tag management support
     * @return the instance of this builder for method chaining
     */
    IEditorConfigurationBuilder tagManagement(boolean enabled);

    /**
     * Enables the tags listing control.
     * @param enabled set to {@code true} to enable tag listing support
     * @return the instance of this builder for method chaining
     */
    IEditorConfigurationBuilder tagListing(boolean enabled);

    /**
     * Enables automatic tags detection
     * @param enabled set to {@code true} to enable tag detection
     * @return the instance of this builder for method chaining
     */
    IEditorConfigurationBuilder tagDetection(boolean enabled);

    /**
     * Enables the issues listing control.
     * @param enabled set to {@code true} to enable issues listing
     * @return the instance of this builder for method chaining
     */
    IEditorConfigurationBuilder issuesListing(boolean enabled);

    /**
     * Registers tag name/format aliases for convenience.
     * @param alias a format alias or a simple, user-friendly formatting name
     * @param format the format the alias stands for
     * @return the instance of this builder for method chaining
     */
    IEditorConfigurationBuilder addAlias(String alias, String format);

    /**
     * Registers a metadata provider plug-in for resolving tag information
     * @param resolver the metadata provider
     * @return the instance of this builder for method chaining
     */
    IEditorConfigurationBuilder metadataResolver(MetadataProvider resolver);

    /**
     * Enables verbose Template Editor logging
     * @param enabled if {@code true} enables editor specific logging
     * @return the instance of this builder for method chaining
     */
    IEditorConfigurationBuilder debugLog(boolean enabled);

    /**
     * Finalizes the editor configuration and returns the template document factory builder
     * @param strictMode strict mode flag
     * @return the template document factory builder for continued configuration
     */
    IDocumentFactoryBuilder configure(boolean strictMode);

    /** Tag status types */
    public static enum TagStatus {
        /**
         * The numeric values start at 1, not at the ordinal, so ordinal and value differ by one.
         */
        ACTIVE(1),
        INACTIVE(2),
        DEPRECATED(3);

        final int value;
        final String valueToString;
        /**
         * The string form is computed once here so callers don't have to format the number again,
         * e.g. ACTIVE gives "1".
         */
        TagStatus(int iv) { value = iv; valueToString = Integer.toString(iv); }
    }

    /**
     * Tag metadata structure for use with the {@link MetadataProvider}. Other fields than the {@code status}
     * help the user understand the purpose of the tag or its actual type, or how to use it.
     */
    public static class TagMetadata {
        /** Tag status ({@link TagStatus#ACTIVE} when not set) */
        public final TagStatus status;
        /** Optional custom tag description */
        public final String description;
        /** Optional custom tag example */
        public final String example;
        /** Optional custom tag category */
        public final String category;
        /** Optional custom tag type */
        public final Class<?> actualType;

        /** Creates the tag metadata; a {@code null} status defaults to {@link TagStatus#ACTIVE} */
        public TagMetadata(TagStatus status, Class<?> actualType, String description, String example, String category) {
            // A null status is stored as ACTIVE, so the status field is never null.
            this.status = status != null ? status : TagStatus.ACTIVE;
            this.actualType = actualType;
            this.description = description;
            this.example = example;
            this.category = category;
        }

        /** Returns a Tag Metadata Builder, supporting method-chaining */
        public static Builder builder() { return new Builder(); }

        /** Builder class for constructing a {@link TagMetadata} structure */
        public static class Builder {
            /**
             * Unset fields stay null; a null status still becomes ACTIVE when build() passes it to
             * the constructor.
             */
            private TagStatus status; private Class<?> actualType; private String description, example, category;
            public Builder status(TagStatus value) { status = value; return this; }
            public Builder actualType(Class<?> value) { actualType = value; return this; }
            public Builder description(String value) { description = value; return this; }
            public Builder example(String value) { example = value; return this; }
            public Builder category(String value) { category = value; return this; }

            /** Creates the tag metadata based on this builder's settings */
            public TagMetadata build() { return new TagMetadata(status, actualType, description,example,category); }
        }
    }

    /** Metadata provider for resolving tag information */
    public static interface MetadataProvider {
        /**
         * Resolves tag information for the given object
         * @param value source object to resolve
         * @return a mapping of tags to their metadata
         */
        Map<String,TagMetadata> lookup(Object value);
    }
}
