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

/**
 * Every optional value is framed by one presence boolean; each reader must consume exactly what
 * its writer produced, in the same order.
 */
public class FilterStreams {

	private static HidingRuleReader hidingRuleReader = new HidingRuleReader();
	private static FilterRuleReader filterRuleReader = new FilterRuleReader();
	private static UrlRuleReader urlRuleReader = new UrlRuleReader();
	private static FilterOptionReader filterOptionReader = new FilterOptionReader();
	private static CosmeticRuleReader cosmeticRuleReader = new CosmeticRuleReader();
	private static FilterListReader filterListReader = new FilterListReader();
	
	
	/**
	 * Reads the flag, then the value only if the flag is true; pairs with writeNullableBoolean.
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
	
	public static void writeNullableBoolean(DataOutputStream stream, Boolean value) throws IOException {
		if(value != null) {
			stream.writeBoolean(true);
			stream.writeBoolean(value);
		} else {
			stream.writeBoolean(false);
		}
		
	}
	
	/**
	 * The flags int follows the pattern text, matching writeNullablePattern; the pattern is
	 * recompiled on every read.
	 */
	public static Pattern readPattern(DataInputStream stream) throws IOException{
		return Pattern.compile(stream.readUTF(), stream.readInt());
	}
	
	
	/**
	 * Writes only the source text and flags, so a pattern round-trips as an equal regex, not the
	 * same object.
	 */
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
	 * readOptionalDomainRule and readOptionalRuleOptions do.
	 */
	public static void writeNullableWritable(DataOutputStream stream, Writable writable) throws IOException{
		if(writable != null) {
			stream.writeBoolean(true);
			writable.write(stream);
		} else {
			stream.writeBoolean(false);
		}
	}
	
	public static FingerPrint readOptionalDomainRule(DataInputStream stream) throws IOException {
		if(stream.readBoolean()) {
			return FingerPrint.read(stream);
		}
		return null;
	}
	
	public static Anchoring readOptionalRuleOptions(DataInputStream stream) throws IOException {
		if(stream.readBoolean()) {
			return Anchoring.read(stream);
		}
		return null;
	}
	
	
	/**
	 * A null list throws here; use writeOptionalWritableList when the list may be null.
	 */
	public static void writeWritableList(DataOutputStream stream, List<? extends Writable> writableList) throws IOException{
		// The count comes first so readList knows how many elements to read; an empty list writes
		// just 0.
		stream.writeInt(writableList.size());
		for(Writable writable : writableList) {
			writable.write(stream);
		}
	}
	
	public static void writeOptionalWritableList(DataOutputStream stream, List<? extends Writable> writableList) throws IOException{
		if(writableList != null) {
			stream.writeBoolean(true);
			writeWritableList(stream, writableList);
		} else {
			stream.writeBoolean(false);
		}
	}
	
	/**
	 * Returns null, not an empty list, when the flag was false, keeping absent and empty distinct.
	 */
	public static List<Token> readOptionalHidingRuleList(DataInputStream stream) throws IOException {
		if(stream.readBoolean()) {
			return readHidingRuleList(stream);
		} else {
			return null;
		}
	}
	
	
	public static List<Token> readHidingRuleList(DataInputStream stream) throws IOException {
		return readList(stream, hidingRuleReader);
	}
	
	public static List<DomainPattern> readDomainPatternList(DataInputStream stream) throws IOException {
		return readList(stream, filterRuleReader);
	}
	
	public static ArrayList<FilterRule> readFilterRuleList(DataInputStream stream) throws IOException {
		return readList(stream, urlRuleReader);
	}
	
	public static ArrayList<CosmeticFilter> readCosmeticFilterList(DataInputStream stream) throws IOException {
		return readList(stream, filterOptionReader);
	}
	
	public static ArrayList<AnchoredRule> readAnchoredRuleList(DataInputStream stream) throws IOException {
		return readList(stream, cosmeticRuleReader);
	}
	
	public static List<FilterList> readFilterListList(DataInputStream stream) throws IOException {
		return readList(stream, filterListReader);
	}
	
	
	/**
	 * A negative size from corrupt data makes the ArrayList constructor throw
	 * IllegalArgumentException rather than IOException.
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
	 * These readers implement the raw Reader type, so the element type given to readList is not
	 * checked at compile time.
	 */
	private static class HidingRuleReader implements Reader{
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readHidingRule(stream);
		}
		
		public Token readHidingRule(DataInputStream stream) throws IOException {
			return Token.read(stream);
		}
		
	}
	
	
	private static class FilterRuleReader implements Reader {
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readFilterRule(stream);
		}
		
		public DomainPattern readFilterRule(DataInputStream stream) throws IOException {
			return DomainPattern.read(stream);
		}
	}
	

	
	private static class UrlRuleReader implements Reader {
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readUrlRule(stream);
		}
		
		public FilterRule readUrlRule(DataInputStream stream) throws IOException {
			return FilterRule.read(stream);
		}
	}
	
	private static class FilterOptionReader implements Reader {
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readFilterOption(stream);
		}
		
		public CosmeticFilter readFilterOption(DataInputStream stream) throws IOException {
			return CosmeticFilter.read(stream);
		}
	}
	
	private static class CosmeticRuleReader implements Reader {
		@Override
		public Writable read(DataInputStream stream) throws IOException {
			return readCosmeticRule(stream);
		}
		
		public AnchoredRule readCosmeticRule(DataInputStream stream) throws IOException {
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
	 * One reader per element type lets readList stay generic over all list kinds.
	 */
	private interface Reader <Type extends Writable> {
		public Type read(DataInputStream stream) throws IOException;
	}
}
