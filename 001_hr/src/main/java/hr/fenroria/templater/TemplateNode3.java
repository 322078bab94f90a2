package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Function;

final class TemplateNode3 {

    private static final String[] encodedStrings;
    private static final String[] decodedCache=new String[20];

    // Maps the first character of an encoded entry to the shift applied to both key halves.
    private static int decodeShift(final int index){
        switch(index){
            case 0: return 60; case 1: return 242; case 2: return 16; case 3: return 112; case 4: return 94;
            case 5: return 134; case 6: return 28; case 7: return 200; case 8: return 231; case 9: return 213;
            case 10: return 30; case 11: return 232; case 12: return 136; case 13: return 150; case 14: return 19;
            case 15: return 149; case 16: return 114; case 17: return 196; case 18: return 236; case 19: return 97;
            case 20: return 238; case 21: return 11; case 22: return 93; case 23: return 113; case 24: return 193;
            case 25: return 131; case 26: return 185; case 27: return 12; case 28: return 174; case 29: return 90;
            case 30: return 183; case 31: return 31; case 32: return 190; case 33: return 246; case 34: return 194;
            case 35: return 57; case 36: return 184; case 37: return 138; case 38: return 91; case 39: return 170;
            case 40: return 80; case 41: return 52; case 42: return 82; case 43: return 41; case 44: return 45;
            case 45: return 207; case 46: return 58; case 47: return 24; case 48: return 239; case 49: return 21;
            case 50: return 54; case 51: return 227; case 52: return 106; case 53: return 102; case 54: return 55;
            case 55: return 47; case 56: return 224; case 57: return 75; case 58: return 195; case 59: return 43;
            case 60: return 99; case 61: return 165; case 62: return 118; case 63: return 178; case 64: return 211;
            case 65: return 203; case 66: return 198; case 67: return 180; case 68: return 157; case 69: return 104;
            case 70: return 71; case 71: return 141; case 72: return 162; case 73: return 250; case 74: return 215;
            case 75: return 192; case 76: return 164; case 77: return 62; case 78: return 169; case 79: return 235;
            case 80: return 15; case 81: return 29; case 82: return 40; case 83: return 78; case 84: return 107;
            case 85: return 98; case 86: return 209; case 87: return 143; case 88: return 133; case 89: return 210;
            case 90: return 5; case 91: return 105; case 92: return 128; case 93: return 3; case 94: return 166;
            case 95: return 216; case 96: return 34; case 97: return 72; case 98: return 51; case 99: return 179;
            case 100: return 206; case 101: return 86; case 102: return 26; case 103: return 116; case 104: return 221;
            case 105: return 76; case 106: return 186; case 107: return 173; case 108: return 70; case 109: return 0;
            case 110: return 222; case 111: return 48; case 112: return 251; case 113: return 244; case 114: return 249;
            case 115: return 137; case 116: return 201; case 117: return 156; case 118: return 197; case 119: return 160;
            case 120: return 23; case 121: return 181; case 122: return 240; case 123: return 101; case 124: return 32;
            case 125: return 119; case 126: return 33; case 127: return 217; case 128: return 8; case 129: return 125;
            case 130: return 14; case 131: return 233; case 132: return 88; case 133: return 1; case 134: return 65;
            case 135: return 142; case 136: return 35; case 137: return 127; case 138: return 247; case 139: return 191;
            case 140: return 44; case 141: return 234; case 142: return 175; case 143: return 84; case 144: return 121;
            case 145: return 25; case 146: return 69; case 147: return 83; case 148: return 237; case 149: return 145;
            case 150: return 10; case 151: return 129; case 152: return 103; case 153: return 163; case 154: return 111;
            case 155: return 89; case 156: return 177; case 157: return 147; case 158: return 120; case 159: return 252;
            case 160: return 144; case 161: return 66; case 162: return 126; case 163: return 108; case 164: return 42;
            case 165: return 46; case 166: return 56; case 167: return 254; case 168: return 22; case 169: return 132;
            case 170: return 7; case 171: return 230; case 172: return 63; case 173: return 139; case 174: return 117;
            case 175: return 148; case 176: return 135; case 177: return 228; case 178: return 53; case 179: return 151;
            case 180: return 36; case 181: return 219; case 182: return 248; case 183: return 79; case 184: return 172;
            case 185: return 223; case 186: return 110; case 187: return 218; case 188: return 243; case 189: return 109;
            case 190: return 214; case 191: return 158; case 192: return 154; case 193: return 73; case 194: return 39;
            case 195: return 189; case 196: return 155; case 197: return 68; case 198: return 202; case 199: return 253;
            case 200: return 220; case 201: return 208; case 202: return 59; case 203: return 187; case 204: return 6;
            case 205: return 50; case 206: return 171; case 207: return 85; case 208: return 61; case 209: return 199;
            case 210: return 4; case 211: return 38; case 212: return 96; case 213: return 153; case 214: return 77;
            case 215: return 212; case 216: return 2; case 217: return 255; case 218: return 123; case 219: return 229;
            case 220: return 245; case 221: return 122; case 222: return 124; case 223: return 168; case 224: return 140;
            case 225: return 17; case 226: return 95; case 227: return 37; case 228: return 161; case 229: return 176;
            case 230: return 64; case 231: return 205; case 232: return 20; case 233: return 204; case 234: return 159;
            case 235: return 100; case 236: return 226; case 237: return 18; case 238: return 146; case 239: return 115;
            case 240: return 81; case 241: return 49; case 242: return 152; case 243: return 130; case 244: return 27;
            case 245: return 188; case 246: return 225; case 247: return 92; case 248: return 167; case 249: return 74;
            case 250: return 9; case 251: return 13; case 252: return 241; case 253: return 182; case 254: return 87;
            default: return 67;
        }
    }

    // Decodes an entry of the string table once and caches the result.
    private static String decodeString(final int id,final int k){
        final int idx=((id^0xffff9955) & 0xffff);
        if(decodedCache[idx]==null){
            final char[] data=encodedStrings[idx].toCharArray();
            final int shift=decodeShift(data[0] & 0xff);
            int curKeyA=(k & 0xff)-shift;
            if(curKeyA<0){
                curKeyA+=256;
            }
            int curKeyB=((k & 0xffff) >>> 8)-shift;
            if(curKeyB<0){
                curKeyB+=256;
            }
            for(int i=0;i<data.length;i++){
                if(i%2==0){
                    data[i]=(char)(data[i] ^ curKeyA);
                    curKeyA=((curKeyA >>> 3 | curKeyA << 5)^data[i]) & 0xff;
                }else{
                    data[i]=(char)(data[i] ^ curKeyB);
                    curKeyB=((curKeyB >>> 3 | curKeyB << 5)^data[i]) & 0xff;
                }
            }
            decodedCache[idx]=new String(data).intern();
        }
        return decodedCache[idx];
    }
private final TemplateNode2 session;
public final String text;
private final CellRef element;
private final Function<String,String> resolver;
public final Sheet scope;
   final StringBuilder buffer;
   final ArrayList<TemplateToken> parts;
private boolean inline;
   boolean modified;
private final CellRange rule;
public final boolean matched;
public final String title;
public final CellRange[] children;
public final boolean hasChildren;
private boolean hasParams;
   String key;
private static final TemplateToken[] markers;
private static final TemplateToken notEqualToken;
private static final TemplateToken lessEqualToken;
private static final TemplateToken greaterEqualToken;
private static final TemplateToken[] charTokens;
private static final CellRange[] emptyRules;

private static String extractText(final TemplateNode2 e){
String a;
try{
a=(e.parent!=null)?e.parent.getAttributeValue(SettingKey.mode):"";
}catch(IllegalArgumentException ccx){
throw ccx;
}
try{
return (a.length()>0)?a:null;
}catch(IllegalArgumentException ccx){
throw ccx;
}
}


public TemplateNode3(final TemplateNode2 e,final String s,final CellRef r,final Function<String,Sheet> c,final Function<String,String> l,final Sheet t,final TemplateLoader2 p,final StringBuilder b){
try{
key=null;
session=e;
text=s;
element=r;
resolver=l;
scope=t;
buffer=b;
try{
parts=tokenize(s,c,t,p,b);
}catch(Exception ex){
final String pref=l.apply(t.name);
final String msg;
try{
msg=r!=null
? decodeString(-26299,32044)+pref+decodeString(-26277,-5192)+r.address()+decodeString(-26287,-20939)+ex.getMessage()+decodeString(-26300,-32232)+s
: decodeString(-26278,-5095)+pref+decodeString(-26279,4936)+ex.getMessage()+decodeString(-26288,28642)+s;
}catch(IllegalArgumentException ccx){
throw ccx;
}
try{
throw (ex instanceof IllegalArgumentException)
? new IllegalArgumentException(msg)
: new IllegalArgumentException(msg,ex);
}catch(IllegalArgumentException ccx){
throw ccx;
}
}
final String a=e.getAttributeValue(SettingKey.mode);
final boolean cn=decodeString(-26286,10300).equals(a);
inline=decodeString(-26297,-7455).equals(a);
final String rs=e.getAttributeValue(SettingKey.range);
try{
if(rs!=null&&rs.length()>0){
if(inline){
rule=CellRange.parseQualified(c,t,rs);
}else{
rule=null;
e.clearAttribute(SettingKey.range);
e.clearAttribute(SettingKey.mode);
}
}else{
rule=null;
}
}catch(IllegalArgumentException a1x){
throw a1x;
}
try{
matched=inline&&rule!=null&&r!=null&&rule.startColumn==r.column&&rule.startRow==r.row.index;
}catch(IllegalArgumentException a1x){
throw a1x;
}
try{
if(cn){
final String tt=e.getAttributeValue(SettingKey.title);
if(!tt.isEmpty()){
title=tt;
e.clearAttribute(SettingKey.title);
}else{
title=null;
}
}else{
title=null;
}
}catch(IllegalArgumentException a1x){
throw a1x;
}
final ArrayList<CellRange> rList=new ArrayList<CellRange>(1);
boolean hp=false;
for(int i=0;i<parts.size();i++){
final TemplateToken part=parts.get(i);
try{
if(part.range!=null){
rList.add(part.range);
}else if(part.isParameter){
hp=true;
}
}catch(IllegalArgumentException a1x){
throw a1x;
}
if(ImageInfo.guard){
break;
}
}
try{
children=rList.isEmpty()?emptyRules:rList.toArray(emptyRules);
}catch(IllegalArgumentException a1x){
throw a1x;
}
try{
hasChildren=children.length>0;
hasParams=hp;
}catch(IllegalArgumentException a1x){
throw a1x;
}
try{
modified=(r!=null&&"".equals(r.cachedValue))||(r==null&&"".equals(extractText(e)))||(title!=null);
}catch(IllegalArgumentException ccx){
throw ccx;
}
}catch(Throwable undeclared){
throw sneakyThrow(undeclared);
}
}
private TemplateNode3(final CellRef r,final TemplateNode2 s,final TemplateNode3 source,final CellRange regionRange,final int colDelta,final int rowDelta,final HashMap<String,String> paramDict){
boolean b0=ImageInfo.guard;
key=null;
element=r;
session=s;
scope=source.scope;
resolver=source.resolver;
buffer=source.buffer;
try{
key=source.key;
hasParams=source.hasParams;
hasChildren=source.hasChildren;
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
try{
if(hasChildren||hasParams){
parts=new ArrayList<TemplateToken>(source.parts);
}else{
parts=source.parts;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}


try{
inline=source.inline;
matched=source.matched;
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
try{
rule=(source.rule!=null)
? source.rule.offsetRows(source.matched?rowDelta:0)
: null;
}catch(IllegalArgumentException ccx){
throw ccx;
}
title=source.title;

try{
final StringBuilder sb=this.buffer;
final Sheet targetSh=regionRange.sheet;
children=hasChildren
? new CellRange[source.children.length]:source.children;
modified=source.modified;
int ci=0;
if(colDelta==0){
for(int i=0;i<parts.size();i++){
final TemplateToken part=parts.get(i);
CellRange range=part.range;
if(range!=null){
children[ci++]=range=range.offsetRows(0);
parts.set(i,TemplateToken.withRange(part,range));
}
try{
if(range!=null&&range.sheet==targetSh
&&!range.rowsFixed
&&(range.contains(regionRange)||range.overlaps(regionRange))){
parts.set(i,TemplateToken.withRange(part,range));
range.shiftRows(rowDelta);
modified=true;
}else if(part.isParameter&&part.name.equals(key)&&paramDict!=null&&paramDict.size()>0){
final String value=paramDict.get(key);
parts.set(i,new TemplateToken(value,TemplateToken.escape(value,sb),part.isSymbol,null,true));
modified=true;
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
if(b0){
break;
}
}
if(!b0){
text=source.text;
return;
}
}
for(int i=0;i<parts.size();i++){
final TemplateToken part=parts.get(i);
CellRange range=part.range;
if(range!=null){
children[ci++]=range=range.offsetRows(0);
parts.set(i,TemplateToken.withRange(part,range));
}
try{
if(range!=null&&range.sheet==targetSh
&&!range.columnsFixed
&&(range.contains(regionRange)||range.overlaps(regionRange))){
parts.set(i,TemplateToken.withRange(part,range));
range.shiftColumns(colDelta);
modified=true;
}else if(part.isParameter&&part.name.equals(key)&&paramDict!=null&&paramDict.size()>0){
final String value=paramDict.get(key);
parts.set(i,new TemplateToken(value,TemplateToken.escape(value,sb),part.isSymbol,null,true));
modified=true;
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
if(b0){
break;
}
}text=source.text;
}
catch(IllegalArgumentException a2x){
throw a2x;
}
}
public final TemplateNode3 derive(final CellRef r,final TemplateNode2 s,final CellRange predecessor,final int adj_col,final int adj_row,final HashMap<String,String> context){
return new TemplateNode3(r,s,this,predecessor,adj_col,adj_row,context);
}
public final CellPosition getSpan(){
return(element!=null)?element.getPosition():null;
}
public final boolean hasKey(){
return key!=null;
}
public final boolean hasVariableParts(){

for(int i=0;i<parts.size();i++){
final TemplateToken p=parts.get(i);
try{
if(p.isParameter){
return true;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
if(ImageInfo.guard){
break;
}
}
return false;
}

public final String render(final CellRange position,final int adj_col){
buffer.setLength(0);
final Sheet posSheet=position.sheet;

for(int i=0;i<parts.size();i++){
final TemplateToken part=parts.get(i);
if(part.range!=null&&part.range.sheet==posSheet){
final CellRange range=part.range;

if(range.columnsFixed){
range.appendTo(buffer);
}else if(range.contains(position)||range.overlaps(position)){
range.appendOffset(adj_col,buffer);
}else if(range.startRowAbsolute||range.endRowAbsolute){
buffer.append(part.text);
}else{
range.appendTo(buffer);
}
}else{
buffer.append(part.text);
}
if(ImageInfo.guard){
break;
}
}
return buffer.toString();
}

public final String renderAt(final int targetRow,final int targetCol){

try{
if(!hasChildren){
return text;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
final CellPosition cp=getSpan();
if(cp==null){
return "";
}
final int dRow=targetRow-cp.row;
final int dCol=targetCol-cp.column;
final boolean b0=ImageInfo.guard;
buffer.setLength(0);
for(int i=0;i<parts.size();i++){
final TemplateToken part=parts.get(i);
final CellRange range=part.range;

if(range!=null){
if(dCol==0){
if(dRow==0){
range.appendTo(buffer);
}else if(range.startRowAbsolute||range.endRowAbsolute){
buffer.append(part.text);
}else{
range.appendShifted(dRow,buffer);
}
}else if(dRow==0){
if(range.startColumnAbsolute||range.endColumnAbsolute){
buffer.append(part.text);
}else{
range.appendOffset(dCol,buffer);
}
}else{
// columns move unless absolute, rows are then shifted unless absolute
final CellRange shifted=
(range.startColumnAbsolute||range.endColumnAbsolute)
? range
: range.offsetColumns(dCol);
if(range.startRowAbsolute||range.endRowAbsolute){
shifted.appendTo(buffer);
}else{
shifted.appendShifted(dRow,buffer);
}
}
}else{

buffer.append(part.text);
}
if(b0){
break;
}
}
return buffer.toString();
}

public final void adjustDepth(final CellRange predecessor,final int targetIndex){
final boolean b=ImageInfo.guard;
try{
if(rule!=null){
if(rule.isBelow(predecessor)){
rule.shiftRows(targetIndex);
modified=true;
}else if(rule.overlaps(predecessor)){
rule.expandClamped(targetIndex,0);
modified=true;
}
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
final CellRange[] a=children;
final int l=a.length;
for(int i=0;i<l;i++){
final CellRange c=a[i];
try{
if(c.isBelow(predecessor)){
c.shiftRows(targetIndex);
modified=true;
}else if(c.overlaps(predecessor)){
c.expandClamped(targetIndex,0);
modified=true;
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
if(b){
break;
}
}
}


public final void applyOffsets(final CellRange predecessor,final int delta_row,final int delta_col){
final boolean b=ImageInfo.guard;
if(rule!=null){
try{
if(rule.overlaps(predecessor)){
rule.expandClamped(delta_row,delta_col);
modified=true;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
}
final CellRange[] a=children;
final int l=a.length;
for(int i=0;i<l;i++){
final CellRange c=a[i];
try{
if(c.overlaps(predecessor)){
c.expandClamped(delta_row,delta_col);
modified=true;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
if(b){
break;
}
}
}

public final void adjustLeftDepth(final CellRange predecessor,final int targetIndex){
final boolean b=ImageInfo.guard;
try{
if(rule!=null){
if(rule.isBelow(predecessor)){
rule.shiftRows(targetIndex);
modified=true;
}else if(!inline&&rule.overlaps(predecessor)){
rule.expandClamped(targetIndex,0);
modified=true;
}
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
final CellRange[] a=children;
final int l=a.length;
for(int i=0;i<l;i++){
final CellRange c=a[i];
try{
if(c.isBelow(predecessor)){
c.shiftRows(targetIndex);
modified=true;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
if(b){
break;
}
}
}


public final void adjustRightDepth(final CellRange predecessor,final int targetIndex){
final boolean b=ImageInfo.guard;
try{
if(rule!=null){
if(rule.isRightOf(predecessor)){
rule.shiftColumns(targetIndex);
modified=true;
}else if(!inline&&rule.overlaps(predecessor)){
rule.expandClamped(0,targetIndex);
modified=true;
}
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
final CellRange[] a=children;
final int l=a.length;
for(int i=0;i<l;i++){
final CellRange c=a[i];
try{
if(c.isRightOf(predecessor)){
c.shiftColumns(targetIndex);
modified=true;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
if(b){
break;
}
}
}


public final boolean matchesTag(final CellRange predecessor){
try{
if(predecessor.sheet!=scope||element==null){
return false;
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
try{
return predecessor.containsCell(element);
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
}



public final boolean hasMatchingChild(final CellRange tagRange){
final Sheet ts=tagRange.sheet;
final boolean b0=ImageInfo.guard;
for(final CellRange c:children){
try{
if(c.sheet==ts&&!c.rowsFixed){
if(c.endRow>=tagRange.startRow){
return true;
}
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
if(b0){
break;
}
}
return false;
}


public final void adjustTrailingDepth(final CellRange predecessor,final int adj_col){
final boolean b=ImageInfo.guard;
try{
if(rule!=null){
if(rule.isRightOf(predecessor)){
rule.shiftColumns(adj_col);
modified=true;
}else if(rule.overlaps(predecessor)){
rule.expandClamped(0,adj_col);
modified=true;
}
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
final CellRange[] a=children;
final int l=a.length;
for(int i=0;i<l;i++){
final CellRange c=a[i];
try{
if(c.isRightOf(predecessor)){
c.shiftColumns(adj_col);
modified=true;
}else if(c.overlaps(predecessor)){
c.expandClamped(0,adj_col);
modified=true;
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
if(b){
break;
}
}
}


public final String renderMapped(final HashMap<String,String> prediction,final HashMap<String,String> literals,final HashMap<String,String> carry_forwards){
buffer.setLength(0);

final boolean b=ImageInfo.guard;
for(int i=0;i<parts.size();i++){
final TemplateToken part=parts.get(i);
try{
if(part.isParameter){
if(literals.containsKey(part.name)){
buffer.append(literals.get(part.name));
}else if(carry_forwards.containsKey(part.name)){
buffer.append(carry_forwards.get(part.name));
}else{
buffer.append(part.text);
}
}else if(part.range!=null){

final CellRange range=part.range;
if(range.sheet!=scope){
// references to other sheets are qualified with the mapped sheet name
String sheetName=prediction.get(range.sheet.name);
if(sheetName==null){
sheetName=range.sheet.name;
}
buffer.append(CellRange.quoteSheetName(resolver.apply(sheetName)));
buffer.append('!');
range.appendTo(buffer);
}else{

buffer.append(part.text);
}
}else{

buffer.append(part.text);
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
if(b){
break;
}
}
return buffer.toString();
}

public final boolean replaceLiteral(final String match,final String replacement,final StringBuilder sb){

int replaced=0;
final boolean b=ImageInfo.guard;
for(int i=0;i<parts.size();i++){
final TemplateToken part=parts.get(i);
try{
if(part.range==null&&part.text.equals(match)){
replaced++;
parts.set(i,TemplateToken.literal(replacement,sb));
modified=true;
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
if(b){
break;
}
}
try{
return replaced>0;
}catch(IllegalArgumentException ccx){
throw ccx;
}
}

private String renderDefault(){
buffer.setLength(0);
final boolean b0=ImageInfo.guard;
for(int i=0;i<parts.size();i++){
final TemplateToken pt=parts.get(i);
if(pt.range!=null){
final CellRange r=pt.range;
if(r.sheet!=scope){
buffer.append(CellRange.quoteSheetName(resolver.apply(r.sheet.name)));
buffer.append('!');
}
r.appendTo(buffer);
}else{
buffer.append(pt.text);
}
if(b0){
break;
}
}
return buffer.toString();
}
public final void commit(final boolean force){

try{
if(!force&&!modified){
return;
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
try{
if(element!=null&&"".equals(element.cachedValue)){
element.cachedValue=null;
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}
if(rule!=null){

buffer.setLength(0);
rule.appendTo(buffer);
session.setAttribute(SettingKey.range,buffer.toString());
}
session.text=renderDefault();
}

   private static TemplateToken matchToken(final StringBuilder sb) {

       final TemplateToken[] st = markers;
final boolean b0 = ImageInfo.guard;
       for (int i = 0; i < st.length; i++) {

           final TemplateToken t = st[i];

           boolean match = (t.name.length() == sb.length());
try{
           for (int j = 0; match && j < t.name.length(); j++) {

               match = (t.name.charAt(j) == sb.charAt(j));
if(b0){
break;
}
}
}catch(IllegalArgumentException ccx){
try{
throw ccx;
}catch(IllegalArgumentException ccx1){
throw ccx1;
}
}

try{
           if (match) {
               return t;
           }
}catch(IllegalArgumentException ccx){
throw ccx;
}
if(b0){
break;
}
}

       return null;
   }

public static boolean isNumber(final StringBuilder buffer){

boolean bLeadNum=(buffer.length()>0 && buffer.charAt(0)>='0' && buffer.charAt(0)<='9')||(buffer.length()>1 && buffer.charAt(0)=='-');
try{
if(!bLeadNum){
return false;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
int pos=1;
char prevCh=' ';

// integer part, up to a decimal point or an exponent
while(pos<buffer.length())
{
prevCh=buffer.charAt(pos);
if(prevCh=='.'||prevCh=='e'||prevCh=='E'){
break;
}

if(prevCh<'0'||prevCh>'9'){
return false;
}

pos++;
if(ImageInfo.guard){
break;
}
}

// fraction part
if(prevCh=='.'){ pos++;
while(pos<buffer.length())
{
prevCh=buffer.charAt(pos);
if(prevCh=='e'||prevCh=='E'){
break;
}

if(prevCh<'0'||prevCh>'9'){
return false;
}

pos++;
if(ImageInfo.guard){
break;
}
}
}

// exponent with an optional sign
if((prevCh=='e'||prevCh=='E')&&(buffer.length()>pos+1))
{
pos++;
final char sign=buffer.charAt(pos);
if(sign=='+'||sign=='-'){
pos++;
}
while(pos<buffer.length())
{
final char digit=buffer.charAt(pos);

if(digit<'0'||digit>'9'){
return false;
}

pos++;
if(ImageInfo.guard){
break;
}
}
}

try{
return pos==buffer.length();
}catch(IllegalArgumentException ccx){
throw ccx;
}
}

private static ArrayList<TemplateToken> tokenize(final String formula,final Function<String,Sheet> resolver,final Sheet sheet,final TemplateLoader2 loader,final StringBuilder sb){
final int length=formula.length();
final ArrayList<TemplateToken> tokens=new ArrayList<TemplateToken>(length/4+1);
boolean b0=ImageInfo.guard;
boolean inString=false;
boolean inNamedCell=false;
boolean inBracket=false;
boolean inTag=false;
char ch;
int index=0;

sb.setLength(0);
while(index<length){
if(inString){

ch=formula.charAt(index);
try{
sb.append(ch);
if(ch=='"'){
// a doubled quote is skipped and the string goes on
if(index+2<=length&&formula.charAt(index+1)=='"'){

index++;
}else{
inString=false;
tokens.add(TemplateToken.literal(sb.toString(),sb));
}
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
index++;
continue;
}
if(inNamedCell){

ch=formula.charAt(index);
try{
sb.append(ch);
if(ch=='\''){

if(index+2<=length&&formula.charAt(index+1)=='\''){

index++;
}else{
inNamedCell=false;
}
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
index++;
continue;
}
if(inBracket){

ch=formula.charAt(index);
try{
sb.append(ch);
if((ch=='\'')&&(index+1<length)){
// a quote escapes the following character
index++;
sb.append(formula.charAt(index));
}else{
inBracket=(ch!=']');
if(!inBracket){

tokens.add(TemplateToken.literal(sb.toString(),sb));
}
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
index++;
continue;
}
if(inTag){

sb.append(formula.charAt(index));
index++;
final TemplateToken marker=matchToken(sb);
if(marker!=null){
inTag=false;
tokens.add(marker);
sb.setLength(0);
}
continue;
}
try{
if(!((formula.charAt(index)!='+')&&(formula.charAt(index)!='-')||(sb.length()<=1)||(sb.charAt(sb.length()-1)!='e')&&(sb.charAt(sb.length()-1)!='E')||(!isNumber(new StringBuilder(sb).append('0'))))){
// sign of an exponent inside a number
sb.append(formula.charAt(index));
index++;
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
ch=formula.charAt(index);
try{
if(ch=='"')
{
inString=true;
}else if(ch=='\''){
inNamedCell=true;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}

try{
if((ch=='"')||(ch=='\'')){
if(sb.length()>0){
sb.append(ch);
tokens.add(TemplateToken.literal(sb.toString(),sb));
}else{
sb.append(ch);
}
index++;
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}

try{
if(ch=='['){
if(sb.length()>0){
tokens.add(TemplateToken.parse(sb,resolver,sheet,loader));
}


inBracket=true;
sb.append('[');
index++;
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}

try{
if(ch=='#'){
if(sb.length()>0){
tokens.add(TemplateToken.literal(sb.toString(),sb));
}

inTag=true;
sb.append('#');
index++;
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}

try{
if(ch=='{'){
if(sb.length()>0){
tokens.add(TemplateToken.literal(sb.toString(),sb));
}
tokens.add(charTokens['{']);
index++;
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
try{
if((ch==';')||(ch=='}')){
if(sb.length()>0){
tokens.add(TemplateToken.parse(sb,resolver,sheet,loader));
}
tokens.add(charTokens[ch]);
index++;
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}

try{
if(Character.isWhitespace(ch)){
if(sb.length()>0){
tokens.add(TemplateToken.parse(sb,resolver,sheet,loader));
}
final int ws=index++;
while(index<length&&Character.isWhitespace(formula.charAt(index))){
index++;
}
tokens.add(TemplateToken.literal(formula.substring(ws,index),sb));
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}



if(index+2<=length){
ch=formula.charAt(index);
boolean isOp=(ch=='<'&&formula.charAt(index+1)=='=')||(ch=='<'&&formula.charAt(index+1)=='>')||(ch=='>'&&formula.charAt(index+1)=='=');
try{
if(isOp){
if(sb.length()>0){
tokens.add(TemplateToken.parse(sb,resolver,sheet,loader));
}

TemplateToken op=(formula.charAt(index)=='<')
?((formula.charAt(index+1)=='=')?lessEqualToken:notEqualToken)
:greaterEqualToken;
tokens.add(op);
index+=2;
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
}

try{
if((decodeString(-26281,14371).indexOf(ch)!=-1)){
if(sb.length()>0){
tokens.add(TemplateToken.parse(sb,resolver,sheet,loader));
}
tokens.add(charTokens[ch]);
index++;
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}

try{
if(ch=='('){
if(sb.length()>0){
tokens.add(TemplateToken.literal(sb.toString(),sb));
}
tokens.add(charTokens['(']);
index++;
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}

try{
if((ch==',')||(ch==')')){
if(sb.length()>0){
tokens.add(TemplateToken.parse(sb,resolver,sheet,loader));
}
tokens.add(charTokens[ch]);
index++;
continue;
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
sb.append(formula.charAt(index));
index++;
if(b0){
break;
}
}
try{
if(sb.length()>0){
tokens.add(TemplateToken.parse(sb,resolver,sheet,loader));
}
}catch(IllegalArgumentException ccx){
throw ccx;
}
return tokens;
}

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
    static
    {
final String[] table=new String[20];
int count=0;
String packed="";
int packedLength="".length();
char chunkLength='\u0002';
int position=-1;
boolean secondPart=false;
// the string table is stored in two packed parts, each entry prefixed by its length
while(true){
position++;
final char[] chars=packed.substring(position,position+chunkLength).toCharArray();
int index=0;
do{
final int mask;
switch(index%7){
case 0: mask=14; break;
case 1: mask=97; break;
case 2: mask=127; break;
case 3: mask=96; break;
case 4: mask=30; break;
case 5: mask=2; break;
default: mask=120; break;
}
chars[index]=(char)(chars[index]^mask);
index++;
}while(index<chars.length);
table[count++]=new String(chars).intern();
position+=chunkLength;
if(position<packedLength){
chunkLength=packed.charAt(position);
continue;
}
if(secondPart){
break;
}
packed="";
packedLength="".length();
chunkLength='\u0005';
position=-1;
secondPart=true;
}
encodedStrings=table;
    markers=new TemplateToken[]{
            TemplateToken.literal(decodeString(-26273,-1067),new StringBuilder()),
            TemplateToken.literal(decodeString(-26274,-2743),new StringBuilder()),
            TemplateToken.literal(decodeString(-26284,23544),new StringBuilder()),
            TemplateToken.literal(decodeString(-26282,-3910),new StringBuilder()),
            TemplateToken.literal(decodeString(-26298,-25199),new StringBuilder()),
            TemplateToken.literal(decodeString(-26285,-28638),new StringBuilder()),
            TemplateToken.literal(decodeString(-26280,18817),new StringBuilder())
    };
    notEqualToken=TemplateToken.literal(decodeString(-26275,-23844),new StringBuilder());
    lessEqualToken=TemplateToken.literal(decodeString(-26276,21921),new StringBuilder());
    greaterEqualToken=TemplateToken.literal(decodeString(-26283,9386),new StringBuilder());
    charTokens=new TemplateToken[128];
    for(int i=0;i<128;i++){char c=(char)i;charTokens[i]=new TemplateToken(Character.toString(c),Character.toString(c),true,null,false);}
    emptyRules=new CellRange[0];
}}
