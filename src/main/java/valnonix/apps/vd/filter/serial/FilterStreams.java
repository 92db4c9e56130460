/*
 * Binary encoding helpers for the filter data: nullable values are written as a presence boolean
 * followed by the value, and lists as an int count followed by each element's own write output.
 * Reading goes through readList, which takes the count and then calls one of the shared stateless
 * reader objects once per element; each reader hands off to its element type's static read method.
 * Every read must consume fields in exactly the order the matching write produced them, or every
 * later field is misread.
 */
package valnonix.apps.vd.filter.serial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import valnonix.apps.vd.adblock.filter2.Anchoring;
import valnonix.apps.vd.adblock.filter2.AnchoredRule;
import valnonix.apps.vd.adblock.filter2.CosmeticFilter;
import valnonix.apps.vd.adblock.filter2.DomainPattern;
import valnonix.apps.vd.adblock.filter2.FilterList;
import valnonix.apps.vd.adblock.filter2.FilterRule;
import valnonix.apps.vd.adblock.filter2.FingerPrint;
import valnonix.apps.vd.adblock.filter2.Token;

public class FilterStreams {

	/**
	 * These reader instances hold no state, so one of each serves every call and thread.
	 */
	private static TokenReader tokenReader = new TokenReader();
	private static DomainPatternReader domainPatternReader = new DomainPatternReader();
	private static FilterRuleReader filterRuleReader = new FilterRuleReader();
	private static CosmeticFilterReader cosmeticFilterReader = new CosmeticFilterReader();
	private static AnchoredRuleReader anchoredRuleReader = new AnchoredRuleReader();
	private static FilterListReader filterListReader = new FilterListReader();
	
	
	/**
	 * Consumes one byte and returns null when the flag is false; otherwise it consumes two, e.g.
	 * flag true then false yields Boolean.FALSE.
	 */
	public static Boolean readNullableBoolean(DataInputStream stream) throws IOException{
		Boolean result = null;
        if (stream.readBoolean()) {
        	result = stream.readBoolean();
        }
        return result;
	}
	
	public static Pattern readNullablePattern(DataInputStream stream) throws IOException{
		Pattern result = null;
        if (stream.readBoolean()) {
        	result = readPattern(stream);
        }
        return result;
	}
	
	/**
	 * Mirror of readNullableBoolean: a null value writes only the false flag, a present value
	 * writes true and then the value.
	 */
	public static void writeNullableBoolean(DataOutputStream stream, Boolean value) throws IOException {
		if(value != null) {
			stream.writeBoolean(true);
			stream.writeBoolean(value);
		} else {
			stream.writeBoolean(false);
		}
		
	}
	
	/**
	 * The source string comes before the int flags, matching writeNullablePattern; writeUTF limits
	 * the encoded pattern to 65535 bytes and throws UTFDataFormatException beyond that.
	 */
	public static Pattern readPattern(DataInputStream stream) throws IOException{
		return Pattern.compile(stream.readUTF(), stream.readInt());
	}
	
	
	public static void writeNullablePattern(DataOutputStream stream, Pattern pattern) throws IOException {
		if(pattern != null) {
			stream.writeBoolean(true);
			stream.writeUTF(pattern.pattern());
			stream.writeInt(pattern.flags());
		} else {
			stream.writeBoolean(false);
		}
	}
	
	
	/**
	 * No matching generic reader exists; callers read the flag themselves, as
	 * readOptionalFingerPrint and readOptionalAnchoring do.
	 */
	public static void writeNullableWritable(DataOutputStream stream, Writable writable) throws IOException{
		// The element writes itself straight after the true flag, so its reader must start right
		// after that flag.
		if(writable != null) {
			stream.writeBoolean(true);
			writable.write(stream);
		} else {
			stream.writeBoolean(false);
		}
	}
	
	/**
	 * Reads the presence flag written by writeNullableWritable, then the fingerprint only when the
	 * flag is true.
	 */
	public static FingerPrint readOptionalFingerPrint(DataInputStream stream) throws IOException {
		if(stream.readBoolean()) {
			return FingerPrint.read(stream);
		}
		return null;
	}
	
	public static Anchoring readOptionalAnchoring(DataInputStream stream) throws IOException {
		if(stream.readBoolean()) {
			return Anchoring.read(stream);
		}
		return null;
	}
	
	
	/**
	 * The count comes first so readList knows how many elements follow; an empty list writes just
	 * the count 0.
	 */
	public static void writeWritableList(DataOutputStream stream, List<? extends Writable> writableList) throws IOException{
		stream.writeInt(writableList.size());
		for(Writable writable : writableList) {
			writable.write(stream);
		}
	}
	
	/**
	 * A null list and an empty list stay distinct: null writes false, while empty writes true and
	 * then count 0.
	 */
	public static void writeOptionalWritableList(DataOutputStream stream, List<? extends Writable> writableList) throws IOException{
		if(writableList != null) {
			stream.writeBoolean(true);
			writeWritableList(stream, writableList);
		} else {
			stream.writeBoolean(false);
		}
	}
	
	/**
	 * Mirrors writeOptionalWritableList, returning null when the flag is false.
	 */
	public static List<Token> readOptionalTokenList(DataInputStream stream) throws IOException {
		if(stream.readBoolean()) {
			return readTokenList(stream);
		} else {
			return null;
		}
	}
	
	
	public static List<Token> readTokenList(DataInputStream stream) throws IOException {
		return readList(stream, tokenReader);
	}
	
	public static List<DomainPattern> readDomainPatternList(DataInputStream stream) throws IOException {
		return readList(stream, domainPatternReader);
	}
	
	public static ArrayList<FilterRule> readFilterRuleList(DataInputStream stream) throws IOException {
		return readList(stream, filterRuleReader);
	}
	
	public static ArrayList<CosmeticFilter> readCosmeticFilterList(DataInputStream stream) throws IOException {
		return readList(stream, cosmeticFilterReader);
	}
	
	public static ArrayList<AnchoredRule> readAnchoredRuleList(DataInputStream stream) throws IOException {
		return readList(stream, anchoredRuleReader);
	}
	
	public static List<FilterList> readFilterListList(DataInputStream stream) throws IOException {
		return readList(stream, filterListReader);
	}
	
	
	/**
	 * The count sizes the list up front; e.g. count 2 reads two elements through reader and
	 * returns a list of two. A count of 0 gives an empty list, and a negative count makes the
	 * ArrayList constructor throw IllegalArgumentException.
	 */
	private static <Type extends Writable> ArrayList<Type> readList(DataInputStream stream, Reader<Type> reader) throws IOException {
			int size = stream.readInt();
			ArrayList<Type> result = new ArrayList<Type>(size);
			for(int i = 0; i < size; i++) {
				Type obj = reader.read(stream);
				result.add(obj);
			}
		return result;
	}
	
	

	
	/**
	 * Adapts Token.read to the Reader interface; the other nested readers do the same for their
	 * own types.
	 */
	private static class TokenReader implements Reader{
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readToken(stream);
		}
		
		public Token readToken(DataInputStream stream) throws IOException {
			return Token.read(stream);
		}
		
	}
	
	
	private static class DomainPatternReader implements Reader {
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readDomainPattern(stream);
		}
		
		public DomainPattern readDomainPattern(DataInputStream stream) throws IOException {
			return DomainPattern.read(stream);
		}
	}
	

	
	private static class FilterRuleReader implements Reader {
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readFilterRule(stream);
		}
		
		public FilterRule readFilterRule(DataInputStream stream) throws IOException {
			return FilterRule.read(stream);
		}
	}
	
	private static class CosmeticFilterReader implements Reader {
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readCosmeticFilter(stream);
		}
		
		public CosmeticFilter readCosmeticFilter(DataInputStream stream) throws IOException {
			return CosmeticFilter.read(stream);
		}
	}
	
	private static class AnchoredRuleReader implements Reader {
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readAnchoredRule(stream);
		}
		
		public AnchoredRule readAnchoredRule(DataInputStream stream) throws IOException {
			return AnchoredRule.read(stream);
		}

	}
	
	private static class FilterListReader implements Reader {
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readFilterList(stream);
		}
		
		public FilterList readFilterList(DataInputStream stream) throws IOException {
			return FilterList.read(stream);
		}

	}
	

	
	/**
	 * One element decoder per type, which lets readList stay generic.
	 */
	private interface Reader <Type extends Writable> {
		public Type read(DataInputStream stream) throws IOException;
	}
}
