/*
 * Fills an Excel .xls template with values from an XML document and returns the filled workbook as
 * a download. processXls loads the template's first sheet and parses the page content as XML. It
 * then scans each existing cell's comment or text for placeholders of the form <=...=>, and
 * resolve turns each one into Update records (text substitution) or VInsert records (a list of
 * XPath results). ModifyList files these by cell Pointer and applies them in two passes. The first
 * pass grows or shrinks a column for list values and shifts pending pointers to match; the second
 * substitutes text and writes it back through Utils.setValue.
 */
package net.brarara.httpserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFErrorConstants;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the resource bundles that res placeholders may name; parseCell and resolve are instance
 * methods reached through the lazily created singleton.
 */
public class ExcelProcessor {

	private static final String PROCESSOR_PREFIX = "$$=";

	/**
	 * Bundle for the error page text that processXls returns when any step fails.
	 */
	private static final transient ResourceBundle res = ResourceBundle.getBundle("net.brarara.httpserver.Res");
	/**
	 * Maps the bundle name used in <=res.name.key=> placeholders to its bundle; the constructor
	 * registers only reports, so any other name resolves to nothing.
	 */
	private final transient Map<String, ResourceBundle> resourceBundles = new HashMap<String, ResourceBundle>();

	private static ExcelProcessor instance = null;

	/**
	 * Creates the single instance on first call; synchronized so two concurrent first calls cannot
	 * build two instances.
	 */
	public static final synchronized ExcelProcessor getInstance() {
		if (instance == null)
			instance = new ExcelProcessor();
		return instance;
	}

	private ExcelProcessor() {
		resourceBundles.put("reports", ResourceBundle.getBundle("net.brarara.pegasus.base.ResReports"));
	}

	/**
	 * Returns the filled workbook as an application/vnd.ms-excel attachment. On any exception it
	 * logs the exception and returns an HTML page built from the httpErrXalan message with the
	 * escaped exception text and template name; a sourceFile without a dot fails in substring and
	 * so yields that page.
	 */
	public static HttpRequestData processXls(String sourceFile, HttpRequestData dynPage, @SuppressWarnings("rawtypes") Hashtable getParams) {

		try {
			// Splits at the last dot: reports/list.xls gives prefix reports/list and postfix .xls.
			// The language comes from the JVM default locale, not from the request, so with a
			// German default the first file tried is reports/list_de.xls under ROOT_PATH_HTML.
			String prefix = sourceFile.substring(0, sourceFile.lastIndexOf('.'));
			String postfix = sourceFile.substring(prefix.length());
			// prefer a localized template, e.g. report_de.xls
			File xlsFile = new File(HttpServer.ROOT_PATH_HTML + File.separator + prefix + "_" + Locale.getDefault().getLanguage().toLowerCase() + postfix);
			if (!xlsFile.exists()) {
				xlsFile = new File(HttpServer.ROOT_PATH_HTML + File.separator + sourceFile);
			}
			FileInputStream xlsInput = new FileInputStream(xlsFile);

			HSSFWorkbook xlsWorkbook = new HSSFWorkbook(xlsInput);
			HSSFSheet xlsSheet = xlsWorkbook.getSheetAt(0);

			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			// These three features stop the parser from loading external entities or external DTDs
			// referenced by the content.
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			// getInputStream turns the page content, whatever its type, into the stream parsed
			// here.
			Document xmlDocument = documentBuilder.parse(getInputStream(dynPage.getContentdata()));

			ModifyList modifyList = new ModifyList();

			// The iterators visit only rows and cells that exist in the sheet; each cell's
			// modifications are filed under its row and column.
			for (Row xlsRow : xlsSheet) {
				for (Cell xlsCell : xlsRow) {

					modifyList.addAll(new ModifyList.Pointer(xlsCell), getInstance().parseCell(xlsSheet, xlsCell, xmlDocument));
				}
			}

			// Runs only after every cell is parsed, because list values shift cells and pending
			// pointers below them.
			modifyList.modify(xlsWorkbook, xlsSheet);

			ByteArrayOutputStream xlsWorkbookOutput = new ByteArrayOutputStream();
			xlsWorkbook.write(xlsWorkbookOutput);

			// The timestamp is appended as day, month, year, hour, minute and second, so
			// list_de.xls downloads as list_de_ followed by that stamp and .xls.
			String downloadName = xlsFile.getName().replace(".xls", "");
			downloadName = downloadName + "_" + new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());

			HttpRequestData generated = new HttpRequestData(xlsWorkbookOutput.toByteArray(), "application/vnd.ms-excel");
			generated.addAdditionalHeaderLine("Content-Disposition: attachment; filename=" + downloadName + ".xls");
			return generated;
		} catch (Exception ex) {
			GenLog.dumpException(ex, "", false, false);
			return new HttpRequestData(StringUtil.getFormattedString(res, "httpErrXalan", StringUtil.translateForXml(ex.getMessage()), StringUtil.translateForXml(sourceFile)),
					"text/html");
		}
	}

	/**
	 * A placeholder runs from <= to the first =>, and since the dot in the pattern excludes line
	 * breaks, none spans two lines. The cell text is scanned only when the comment produced no
	 * modification, so a comment whose placeholders all resolve to nothing also lets the value be
	 * scanned.
	 */
	private List<ModifyList.Modify> parseCell(HSSFSheet xlsSheet, Cell xlsCell, Document xmlDocument) throws XPathExpressionException {

		List<ModifyList.Modify> modify = new ArrayList<ModifyList.Modify>();

		// placeholders have the form <=...=>; the comment takes precedence over the cell value
		if (xlsCell.getCellComment() != null) {
			String comment = xlsCell.getCellComment().getString().getString();
			Matcher matcher = Pattern.compile("[<][=]((?!=>).)*[=][>]").matcher(comment);
			while (matcher.find()) {
				modify.addAll(resolve(ModifyList.Modify.Quelle.comment, matcher.group(), xmlDocument));
			}
		}

		if (modify.size() == 0) {
			String value = Utils.getValue(xlsCell);
			Matcher matcher = Pattern.compile("[<][=]((?!=>).)*[=][>]").matcher(value);
			while (matcher.find()) {
				modify.addAll(resolve(ModifyList.Modify.Quelle.value, matcher.group(), xmlDocument));
			}
		}

		return modify;
	}

	/**
	 * Returns at most one modification. Res placeholders with a registered bundle give an Update;
	 * xml placeholders give an Update with toString or exactly one node, and a VInsert for zero or
	 * several nodes. Anything else, including a res placeholder naming an unregistered bundle,
	 * gives an empty list.
	 */
	private List<ModifyList.Modify> resolve(ModifyList.Modify.Quelle quelle, String placeholder, Document xmlDocument) throws XPathExpressionException {
		List<ModifyList.Modify> result = new ArrayList<ModifyList.Modify>();

		// strip the surrounding "<=" and "=>"
		String script = placeholder.substring(2, placeholder.length() - 2);
		String[] parts = script.split("[.]");

		if (parts[0].equals("res")) {

			ResourceBundle resource = getInstance().resourceBundles.get(parts[1]);
			if (resource != null) {
				// The key is everything after res.<bundle>., so it may contain dots:
				// <=res.reports.title.main=> gives script res.reports.title.main and the key
				// title.main, taken from position 3 + 7 + 2 = 12.
				String resKey = script.substring(parts[0].length() + parts[1].length() + 2);
				String value = resKey;
				try {
					value = resource.getString(resKey);
				} catch (MissingResourceException ex) {
					// the key itself is used as fallback
				}
				// The whole placeholder is kept as the mask that the later substitution replaces.
				result.add(new ModifyList.Update(quelle, value, placeholder));
			}

		} else if (parts[0].startsWith("xml")) {
			// Options end at the first ] after xml[. Each is name or name:value, split on commas
			// not preceded by a quote, and a value wrapped in single quotes loses them:
			// xml[toString:','] maps toString to a comma, while xml[toString] maps it to null.
			Map<String, String> options = new HashMap<String, String>();
			// options are given as xml[name:value,...]
			if (script.indexOf("xml[") >= 0) {
				int start = script.indexOf("xml[");
				String optionsString = script.substring(start + 4, script.indexOf("]", start + 4));
				for (String option : optionsString.split("(?<!'),")) {
					String[] optionParts = option.split("[:]");
					String value = null;
					if (optionParts.length > 1) {
						value = optionParts[1].startsWith("'") && optionParts[1].endsWith("'") ? optionParts[1].substring(1, optionParts[1].length() - 1) : optionParts[1];
					}
					options.put(optionParts[0], value);
				}
			}

			XPath xpath = XPathFactory.newInstance().newXPath();
			// The expression is everything after the first dot, so xml.//order/id evaluates
			// //order/id; options therefore cannot contain a dot, since that dot would start the
			// expression.
			XPathExpression expression = xpath.compile(script.substring(parts[0].length() + 1));
			Object nodes = expression.evaluate(xmlDocument, XPathConstants.NODESET);

			int size = ((NodeList) nodes).getLength();
			// toString joins the first-child text of each node, in result order: nodes a, b, c
			// with xml[toString:';'] give a;b;c.
			if (options.containsKey("toString")) {
				StringBuffer buffer = new StringBuffer();
				String delimeter = "";
				for (int i = 0; i < ((NodeList) nodes).getLength(); i++) {
					// an empty element adds an empty text
					Node text = ((NodeList) nodes).item(i).getFirstChild();
					buffer.append(delimeter).append(text != null ? text.getNodeValue() : "");
					// The delimiter is set only after the first append, so it never leads; an
					// option without a value falls back to a comma.
					delimeter = options.get("toString");
					if (delimeter == null) {
						delimeter = ",";
					}
				}
				result.add(new ModifyList.Update(quelle, buffer.toString(), placeholder));
			} else if (size == 1) {
				// Exactly one node is substituted inline; an empty element gives an empty text.
				Node text = ((NodeList) nodes).item(0).getFirstChild();
				result.add(new ModifyList.Update(quelle, text != null ? text.getNodeValue() : "", placeholder));
			} else {
				// Zero or several nodes become a VInsert with one string per node, empty for a
				// node without children; with zero nodes the list is empty, and ModifyList.modify
				// then removes the cell.
				List<String> nodeValues = new ArrayList<String>();
				for (int i = 0; i < ((NodeList) nodes).getLength(); i++) {
					if (((NodeList) nodes).item(i).getChildNodes().getLength() > 0)
						nodeValues.add(((NodeList) nodes).item(i).getFirstChild().getNodeValue());
					else
						nodeValues.add("");
				}
				result.add(new ModifyList.VInsert(quelle, placeholder, nodeValues, options));
			}
		}
		return result;
	}

	/**
	 * String and StringBuffer content is encoded as UTF-8 and an InputStream is returned as is.
	 * Any other type gives null, which the XML parse rejects, so processXls answers with its error
	 * page.
	 */
	private static InputStream getInputStream(Object data) throws Exception {
		if (data instanceof byte[])
			return new ByteArrayInputStream((byte[]) data);
		else if (data instanceof String) {
			return new ByteArrayInputStream(((String) data).getBytes("utf-8"));
		} else if (data instanceof StringBuffer) {
			return new ByteArrayInputStream(((StringBuffer) data).toString().getBytes("utf-8"));
		} else if (data instanceof InputStream) {
			return (InputStream) data;
		} else
			return null;
	}

	/**
	 * Sets showXlsExport to true when the request names exactly one xsl and a template with the
	 * same path ending in xls exists: reports/list.xsl checks reports/list.xls under
	 * ROOT_PATH_HTML. The last three characters are replaced whatever they are, and only the
	 * unlocalized name is checked.
	 */
	public static void addShowXlsExportIfNeeded(@SuppressWarnings("rawtypes") Map getParams) {
		String[] xslValue = (String[]) getParams.get("xsl");
		if (xslValue != null && xslValue.length == 1) {
			String xsl = xslValue[0];
			File file = new File(HttpServer.ROOT_PATH_HTML, xsl.substring(0, xsl.length() - 3) + "xls");
			if (file.exists()) {
				getParams.put("showXlsExport", new String[] { "true" });
			}
		}
	}

	/**
	 * Pending cell changes keyed by position; filled in parse order by addAll and applied once by
	 * modify.
	 */
	public static class ModifyList {

		/**
		 * Each cell's list keeps insertion order, which is the order its substitutions run in the
		 * second pass of modify.
		 */
		private Map<ModifyList.Pointer, List<ModifyList.Modify>> changes = new HashMap<Pointer, List<Modify>>();

		/**
		 * Creates the cell's list on first use, so pointers equal by row and column share one
		 * list.
		 */
		public void add(ModifyList.Pointer pointer, ModifyList.Modify modify) {
			List<ModifyList.Modify> modifies = changes.get(pointer);
			if (modifies == null) {
				modifies = new ArrayList<ModifyList.Modify>();
				changes.put(pointer, modifies);
			}
			modifies.add(modify);
		}

		public void addAll(ModifyList.Pointer pointer, List<ModifyList.Modify> modify) {
			for (ModifyList.Modify m : modify) {
				add(pointer, m);
			}
		}

		/**
		 * Runs in two passes: the first changes the sheet's shape for VInsert entries, the second
		 * runs every text substitution and writes each changed cell once.
		 */
		public void modify(HSSFWorkbook workbook, HSSFSheet sheet) {

			// Iterates over a copy because add(), remove() and moveCells() change the map inside
			// the loop, from the bottom row up, so that a shift only moves entries already visited.
			// Pointers added here are not visited in this pass; the second loop applies them.
			List<Map.Entry<Pointer, List<Modify>>> entries = new ArrayList<Map.Entry<Pointer, List<Modify>>>(new HashMap<Pointer, List<Modify>>(changes).entrySet());
			// Entries on the same row come in arbitrary order, which does not matter because a
			// shift only touches one column below its row.
			Collections.sort(entries, (a, b) -> b.getKey().row - a.getKey().row);
			for (Map.Entry<Pointer, List<Modify>> entity : entries) {

				// size becomes the longest VInsert value list of this cell; hasToClear records
				// that any VInsert exists, even one with no values.
				int size = 0;
				boolean hasToClear = false;
				for (Modify modification : entity.getValue()) {
					if (modification instanceof VInsert) {
						if (size < ((VInsert) modification).getValues().size())
							size = ((VInsert) modification).getValues().size();
						hasToClear = true;
					}
				}
				// Example: a VInsert with values a, b, c at row 5, column 2 copies down by 2.
				// Column 2 cells from row 6 on move to row 8 on, rows 6 and 7 get copies of the
				// template cell, and pending pointers in column 2 below row 5 move down 2.
				if (size > 0) {
					// expand the cell downwards, one row per value
					Utils.copyDownCell(workbook, sheet, entity.getKey().row, entity.getKey().col, size - 1);
					moveCells(entity.getKey(), size - 1);
					// Iterates a copy because the Update for offset 0 lands in this same list.
					// Each value's Update replaces the placeholder in its row's copied text, and
					// the VInsert itself stays in the list but leaves the text unchanged.
					for (Modify modification : new ArrayList<Modify>(entity.getValue())) {
						if (modification instanceof VInsert) {
							int offset = 0;
							for (String value : ((VInsert) modification).getValues()) {
								add(new Pointer(entity.getKey().row + offset, entity.getKey().col), new Update(modification.getQuelle(), value, ((VInsert) modification).getMask()));
								offset++;
							}
						}
					}
				} else {
					if (hasToClear) {
						// no values: remove the cell and pull the cells below up
						Utils.deleteCellMoveUp(workbook, sheet, entity.getKey().row, entity.getKey().col);
						// Any other modification of this cell is dropped with it, and pointers
						// below move up one row to follow their cells.
						changes.remove(entity.getKey());
						moveCells(entity.getKey(), -1);
					}
				}
			}

			// The map now holds moved and added pointers as well. The text starts from the comment
			// or the cell value, per the first modification's source, and each modification then
			// substitutes in turn.
			for (Map.Entry<Pointer, List<Modify>> entity : changes.entrySet()) {

				Cell cell = Utils.get(sheet, entity.getKey().row, entity.getKey().col);

				String value = null;
				boolean clearComment = false;
				for (Modify modification : entity.getValue()) {

					if (value == null) {
						// With a comment source the whole resolved comment becomes the cell value:
						// a comment <=xml.//name=> yields just the name.
						value = modification.getQuelle() == Modify.Quelle.comment ? cell.getCellComment().getString().getString() : Utils.getValue(cell);
					}

					value = modification.modify(value);
					// Any comment-sourced change removes the comment after the value is written,
					// so the template comment does not stay on the filled cell.
					clearComment |= modification.getQuelle() == Modify.Quelle.comment;
				}

				if (value != null) {
					Utils.setValue(cell, value);
					if (clearComment) {
						cell.removeCellComment();
					}
				}
			}
		}

		/**
		 * Moves each pending pointer in the same column strictly below pointer by how rows; rows
		 * above it and other columns stay put.
		 */
		private void moveCells(Pointer pointer, int how) {
			List<Pointer> toChange = new ArrayList<Pointer>();
			for (Map.Entry<Pointer, List<Modify>> entity : changes.entrySet()) {
				if (entity.getKey().col == pointer.col && entity.getKey().row > pointer.row)
					toChange.add(entity.getKey());
			}

			Collections.sort(toChange, new Comparator<Pointer>() {
				@Override
				public int compare(Pointer o1, Pointer o2) {
					return Integer.compare(o1.row, o2.row);
				}
			});
			// when moving down, move the farthest entries first so none is overwritten
			if (how > 0) {
				Collections.reverse(toChange);
			}

			// Moving down by 2, pointers at rows 6 and 8 go 8 to 10 first, then 6 to 8; in the
			// other order, putting row 6's list at 8 would replace row 8's list. Moving up,
			// ascending order frees each target first: 6 to 5, then 7 to 6.
			for (Pointer change : toChange) {
				List<Modify> modifyes = changes.remove(change);
				if (modifyes != null) {
					changes.put(new Pointer(change.row + how, change.col), modifyes);
				}
			}

		}

		/**
		 * Carries the values for a placeholder that expands into one row per value; its modify
		 * returns the text unchanged because ModifyList.modify turns the values into Updates.
		 */
		@SuppressWarnings("unused")
		public static class VInsert extends Modify {
			private final List<String> values;
			/**
			 * The placeholder text each generated Update replaces.
			 */
			private final String mask;
			private final Map<String, String> options;

			public VInsert(Quelle quelle, String mask, List<String> values, Map<String, String> options) {
				super(quelle);
				this.values = values;
				this.mask = mask;
				this.options = options;
			}

			@Override
			public String modify(String value) {
				return value;
			}

			public List<String> getValues() {
				return values;
			}

			public String getMask() {
				return mask;
			}
		}

		/**
		 * Passes its mask, the full placeholder, and value to StringUtil.substString on the text
		 * it receives.
		 */
		public static class Update extends Modify {
			public final String value;
			public final String mask;

			public Update(Quelle quelle, String value, String mask) {
				super(quelle);
				this.value = value;
				this.mask = mask;
			}

			@Override
			public String modify(String value) {
				return StringUtil.substString(value, new String[] { mask }, new String[] { this.value });
			}
		}

		public abstract static class Modify {

			/**
			 * Where the placeholder was found, and so whether the text is read from the cell
			 * comment or the cell value.
			 */
			public static enum Quelle {
				comment, value
			}

			private final Quelle quelle;

			public Modify(Quelle quelle) {
				this.quelle = quelle;
			}

			public Quelle getQuelle() {
				return quelle;
			}

			/**
			 * Receives the text produced by earlier modifications of the same cell and returns the
			 * new text.
			 */
			public abstract String modify(String value);
		}

		/**
		 * Row and column key for the changes map; equals and hashCode use only row and col, so a
		 * new Pointer finds an existing entry.
		 */
		public static class Pointer {
			public final int row;
			public final int col;

			public Pointer(Cell cell) {
				this(cell.getRowIndex(), cell.getColumnIndex());
			}

			public Pointer(int row, int col) {
				this.row = row;
				this.col = col;
			}

			@Override
			public int hashCode() {
				// Mixes both indexes through their double bit patterns, then folds the high and
				// low 32 bits together.
				long bits = Double.doubleToLongBits(row);
				bits ^= Double.doubleToLongBits(col) * 31;
				return (((int) bits) ^ ((int) (bits >> 32)));
			}

			@Override
			public boolean equals(Object o) {
				return o instanceof Pointer && ((Pointer) o).row == row && ((Pointer) o).col == col;
			}

			@Override
			public String toString() {
				return super.toString() + '[' + Integer.toString(row) + ":" + Integer.toString(col) + ']';
			}
		}
	}

	/**
	 * Cell helpers over one HSSF sheet; the column shifts here move a single column and leave
	 * other cells in those rows in place.
	 */
	public static class Utils {

		/**
		 * Creates the row and the cell when absent, so callers never get null.
		 */
		private static Cell get(HSSFSheet sheet, int row, int col) {
			HSSFRow _row = sheet.getRow(row);
			if (_row == null) {
				_row = sheet.createRow(row);
			}
			HSSFCell _cell = _row.getCell(col);
			if (_cell == null) {
				_cell = _row.createCell(col);
			}
			return _cell;
		}

		/**
		 * Copies style, comment, hyperlink, type, value and merged region from source into target;
		 * a null source leaves target unchanged.
		 */
		public static void copyCell(HSSFWorkbook workbook, HSSFSheet sheet, Cell source, Cell target) {

			if (source == null) {
				target = null;
			} else {

				target.setCellStyle(source.getCellStyle());
				if (source.getCellComment() != null) {
					target.setCellComment(source.getCellComment());
				} else {
					target.removeCellComment();
				}
				if (source.getHyperlink() != null) {
					target.setHyperlink(source.getHyperlink());
				}
				// Switching to blank first drops the target's old value before it takes the
				// source's type.
				target.setCellType(Cell.CELL_TYPE_BLANK);
				target.setCellType(source.getCellType());

				switch (source.getCellType()) {
				case Cell.CELL_TYPE_BOOLEAN:
					target.setCellValue(source.getBooleanCellValue());
					break;
				case Cell.CELL_TYPE_FORMULA:
					target.setCellFormula(source.getCellFormula());
					break;
				case Cell.CELL_TYPE_NUMERIC:
					target.setCellValue(source.getNumericCellValue());
					break;
				case Cell.CELL_TYPE_STRING:
					target.setCellValue(source.getRichStringCellValue());
					break;
				case Cell.CELL_TYPE_ERROR:
					target.setCellErrorValue(source.getErrorCellValue());
					break;
				case Cell.CELL_TYPE_BLANK:
					target.setCellValue("");
					break;
				default:
					target.setCellValue(source.getStringCellValue());
				}

				// Removes regions anchored at the target; i steps back because each removal shifts
				// later regions down one index.
				for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
					CellRangeAddress address = sheet.getMergedRegion(i);
					if (address.getFirstRow() == target.getRowIndex() && address.getFirstColumn() == target.getColumnIndex()) {
						sheet.removeMergedRegion(i);
						i--;
					}
				}

				// Each region anchored at the source is added again at the target with the same
				// size: a 2 by 3 region at the source gives a 2 by 3 region starting at the
				// target.
				for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
					CellRangeAddress address = sheet.getMergedRegion(i);
					if (address.getFirstRow() == source.getRowIndex() && address.getFirstColumn() == source.getColumnIndex()) {
						sheet.addMergedRegion(new CellRangeAddress(target.getRowIndex(), target.getRowIndex() + (address.getLastRow() - address.getFirstRow()), target.getColumnIndex(), target
								.getColumnIndex()
								+ (address.getLastColumn() - address.getFirstColumn())));
					}
				}
			}
		}

		/**
		 * Copies row rowFrom into row newRow, first shifting newRow and all rows below down one
		 * when newRow already exists. It then duplicates merged regions that start on the source
		 * row, keeping their columns.
		 */
		public static void insertRow(HSSFWorkbook workbook, HSSFSheet sheet, int rowFrom, int newRow) {
			HSSFRow newRowR = sheet.getRow(newRow);
			HSSFRow sourceRow = sheet.getRow(rowFrom);

			if (newRowR != null) {
				sheet.shiftRows(newRow, sheet.getLastRowNum(), 1);
			} else {
				newRowR = sheet.createRow(newRow);
			}

			// getLastCellNum is one past the last index, so the loop covers each index; a missing
			// source cell leaves the new cell blank.
			for (int i = 0; i < sourceRow.getLastCellNum(); i++) {
				copyCell(workbook, sheet, sourceRow.getCell(i), newRowR.createCell(i));
			}

			for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
				CellRangeAddress mergedRegion = sheet.getMergedRegion(i);
				if (mergedRegion.getFirstRow() == sourceRow.getRowNum()) {
					CellRangeAddress newMergedRegion = new CellRangeAddress(newRowR.getRowNum(), newRowR.getRowNum() + (mergedRegion.getLastRow() - mergedRegion.getFirstRow()), mergedRegion
							.getFirstColumn(), mergedRegion.getLastColumn());
					sheet.addMergedRegion(newMergedRegion);
				}
			}
		}

		/**
		 * Inserts count copies of cell (rowFrom, col) below it, in that column only. The first
		 * loop runs bottom up so no cell is written over before it moves: with rowFrom 5, count 2
		 * and last row 9, rows 9 down to 6 go to 11 down to 8, then rows 7 and 6 receive copies of
		 * row 5.
		 */
		public static void copyDownCell(HSSFWorkbook workbook, HSSFSheet sheet, int rowFrom, int col, int count) {
			for (int i = sheet.getLastRowNum(); i >= rowFrom + 1; i--) {
				copyCell(workbook, sheet, get(sheet, i, col), get(sheet, i + count, col));
			}
			for (int i = rowFrom + count; i >= rowFrom + 1; i--) {
				copyCell(workbook, sheet, get(sheet, rowFrom, col), get(sheet, i, col));
			}
		}

		/**
		 * Inserts count copies of row rowFrom directly below it, at rowFrom + 1 through rowFrom +
		 * count, each through insertRow.
		 */
		public static void duplicateRow(HSSFWorkbook workbook, HSSFSheet sheet, int rowFrom, int count) {
			for (int i = 1; i <= count; i++) {
				insertRow(workbook, sheet, rowFrom, rowFrom + i);
			}
		}

		/**
		 * Copies each cell below rowFrom in the column up one row, then removes the column's cell
		 * in the last row; when rowFrom is the last row, only that cell is removed.
		 */
		public static void deleteCellMoveUp(HSSFWorkbook workbook, HSSFSheet sheet, int rowFrom, int col) {
			if (rowFrom >= sheet.getLastRowNum()) {
				sheet.getRow(rowFrom).removeCell(get(sheet, rowFrom, col));
			} else {
				for (int i = rowFrom; i < sheet.getLastRowNum(); i++) {
					copyCell(workbook, sheet, get(sheet, i + 1, col), get(sheet, i, col));
				}
				sheet.getRow(sheet.getLastRowNum()).removeCell(get(sheet, sheet.getLastRowNum(), col));
			}
		}

		/**
		 * A leading = makes the rest a formula; otherwise the cell's current type picks the
		 * conversion. Boolean uses Boolean.parseBoolean, so anything but true in any case is
		 * false; numeric takes a date if parseDate accepts it, else a double. Any failure, such as
		 * abc in a numeric cell, is logged and the cell becomes the #VALUE! error.
		 */
		public static void setValue(Cell cell, String value) {

			try {
				if (value.startsWith("=")) {
					cell.setCellFormula(value.substring(1));
				} else {
					switch (cell.getCellType()) {
					case Cell.CELL_TYPE_BOOLEAN:
						cell.setCellValue(Boolean.parseBoolean(value));
						break;
					case Cell.CELL_TYPE_BLANK:
					case Cell.CELL_TYPE_STRING:
					case Cell.CELL_TYPE_ERROR:
						cell.setCellValue(value);
						break;
					case Cell.CELL_TYPE_FORMULA:
						cell.setCellFormula(value.startsWith("=") ? value.substring(1) : value);
						break;
					case Cell.CELL_TYPE_NUMERIC:

						Long date = parseDate(value);
						if (date != null) {
							// the cell stores it as an Excel serial day number in local time
							cell.setCellValue(new Date(date.longValue()));
						} else {
							cell.setCellValue(Double.parseDouble(value));
						}
						break;
					}
				}
			} catch (Exception ex) {
				GenLog.dumpException(ex);
				cell.setCellErrorValue((byte) HSSFErrorConstants.ERROR_VALUE);
			}
		}

		/**
		 * Tries the default locale's date-time formats for all 16 pairs of date and time styles,
		 * then the four date-only styles. It returns the first successful parse in epoch
		 * milliseconds, or null when none parses.
		 */
		private static Long parseDate(String value) {
			int[] styles = new int[] { DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT };

			for (int dateStyle : styles) {
				for (int timeStyle : styles) {
					try {
						return DateFormat.getDateTimeInstance(dateStyle, timeStyle).parse(value).getTime();
					} catch (Exception ignore) {
						// try the next style
					}
				}
			}
			for (int style : styles) {
				try {
					return DateFormat.getDateInstance(style).parse(value).getTime();
				} catch (Exception ignore) {
					// try the next style
				}
			}
			return null;
		}

		/**
		 * Numbers come through Double.toString, so 7 reads as 7.0; formulas come without a leading
		 * =, errors as their numeric code, and blank or other types as empty text.
		 */
		public static String getValue(Cell cell) {
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			case Cell.CELL_TYPE_FORMULA:
				return cell.getCellFormula();
			case Cell.CELL_TYPE_NUMERIC:
				return Double.toString(cell.getNumericCellValue());
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_ERROR:
				return Byte.toString(cell.getErrorCellValue());
			case Cell.CELL_TYPE_BLANK:
				return "";
			default:
				return "";
			}
		}
	}
}
