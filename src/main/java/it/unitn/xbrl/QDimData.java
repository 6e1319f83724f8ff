/*
 * Converts between an HSSF (.xls) workbook and an XML instance made of context, fact and tuple
 * elements, in both directions. For export, getXMLInstance joins three named template cells around
 * fact elements built from every sheet whose name starts with "T0". Each such sheet describes its
 * own layout through key/value pairs in rows 0 and 1, which getSheetMap reads. For import,
 * importXMLInstance writes context ids and period dates into named cells, groups facts by
 * report_code (which must match a sheet name), and places each value by the row and column codes
 * in its cell code. The mappingMap, keyed by cell code, supplies an xbrl:type that chooses how
 * values are converted in each direction.
 */
package it.unitn.xbrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.AreaReference;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;

public class QDimData {

    /**
     * Slot count and slot indexes of the String[] that factNodeToArray builds for each fact; slot
     * cDataMatNameCol is never filled and stays null.
     */
    private static final int cDataMatArrLength = 5;
    private static final int cDataMatNameCol = 0;
    private static final int cDataCellCodeCol = 1;
    private static final int cDataCtxtCodeCol = 2;
    private static final int cDataValueCol = 3;
    private static final int cDataTupleCodeCol = 4;
    private String c_this;

    private Logger log = Logger.getLogger(getClass());

    /**
     * @throws java.io.IOException
     *
     */
    public String getXMLInstance(String path, HashMap<String, Element> mappingMap) throws IOException {
        InputStream inp = new FileInputStream(path);
        Workbook wb = new HSSFWorkbook(inp);

        StringBuilder sb = new StringBuilder();

        String instance_start = "instance_start";
        if (log.isDebugEnabled()) {
            log.debug("Inizio la generazione dell'istanza");
        }
        sb.append(getSingleCellRangeValue(wb, instance_start));
        if (log.isDebugEnabled()) {
            log.debug("Parte centrale dell'istanza");
        }
        String facts_str = getFactsString(wb, mappingMap);
        sb.append(facts_str);
        String instance_end = "instance_end";
        if (log.isDebugEnabled()) {
            log.debug("Completo la generazione dell'istanza");
        }
        sb.append(getSingleCellRangeValue(wb, instance_end));

        return sb.toString();
    }

    /**
     * Blanks the data area of each "T0" sheet, marks every sheet for recalculation on open, and
     * overwrites the same file with the result.
     */
    public void clearContents(String workbookPath) throws IOException {
        InputStream inp = new FileInputStream(workbookPath);
        Workbook wb = new HSSFWorkbook(inp);

        int nr_sheet = wb.getNumberOfSheets();
        for (int i = 0; i < nr_sheet; i++) {
            Sheet sheet = wb.getSheetAt(i);
            String sheetName = wb.getSheetName(i);
            if (sheetName.startsWith("T0"))
                clearTableContent(wb, sheetName);
            sheet.setForceFormulaRecalculation(true);
        }
        FileOutputStream fileOut = new FileOutputStream(workbookPath);
        wb.write(fileOut);
        fileOut.close();
    }

    /**
     * Contexts must be written before the facts, because they fill the named input cells that
     * sheet formulas use. Facts whose report_code names no sheet are dropped silently. The sheet
     * order comes from a HashSet and is unspecified, and the workbook is written back over the
     * source file.
     */
    public void importXMLInstance(String workbookPath, Document doc, HashMap<String, Element> mappingMap) throws Exception {
        InputStream inp = new FileInputStream(workbookPath);
        HSSFWorkbook wb = new HSSFWorkbook(inp);
        HashMap<String, String[]> mapContext = importXBRLQDimContextXML(wb, doc);

        // forza ricalcolo
        recalculateAll(wb);

        HashMap<String, List> mapMatData = readQDimDataMatXML(doc);
        Set<String> matSet = new HashSet<String>();
        matSet.addAll(mapMatData.keySet());
        Iterator<String> iterMat = matSet.iterator();
        while (iterMat.hasNext()) {
            String curSheetName = iterMat.next();

            // importa fogli
            importQDataTable(wb, mapMatData.get(curSheetName), curSheetName, mapContext, mappingMap);

        }

        // Write the output to a file
        FileOutputStream fileOut = new FileOutputStream(workbookPath);
        wb.write(fileOut);
        fileOut.close();
    }

    public Document changeTaxoDate(Document doc, String newDate) {
        Element XBRLRoot = doc.getRootElement();
        String strSchemaRef = XBRLRoot.element("schemaRef").attributeValue("href");

        // Keeps everything except the last 14 characters (a ten-character suffix plus the
        // four-character ".xsd"), then appends newDate and ".xsd"; an href of length 30 keeps its
        // first 16 characters. An href shorter than 14 characters throws.
        strSchemaRef = strSchemaRef.substring(0, strSchemaRef.length() - 14) + newDate + ".xsd";
        XBRLRoot.element("schemaRef").setAttributeValue("href", strSchemaRef);

        return doc;
    }

    private HashMap<String, String[]> importXBRLQDimContextXML(Workbook wb, Document doc) {

        HashMap<String, String[]> matrixMap = new HashMap<String, String[]>();

        // dom4j sorts the selected contexts by the string value of period/endDate, ascending, so
        // with two contexts the one that sorts later becomes c_this and the other becomes c_prev.
        XPath xpath = DocumentHelper.createXPath("instance/context");
        XPath sortXPath = DocumentHelper.createXPath("period/endDate");
        List<Node> cntxList = xpath.selectNodes(doc, sortXPath);
        Iterator<Node> iter = cntxList.listIterator();

        String[] c_this;
        String[] c_prev;

        List<String[]> res = new ArrayList<String[]>();
        while (iter.hasNext()) {
            // Each context becomes {id, id_prev, endDate, startDate}. Missing attributes or
            // elements read as "", not null.
            String[] arr = new String[4];
            Node cntx = iter.next();
            arr[0] = cntx.valueOf("@id");
            arr[1] = cntx.valueOf("@id_prev");
            arr[2] = cntx.valueOf("period/endDate");
            arr[3] = cntx.valueOf("period/startDate");
            res.add(arr);
        }

        // Only one or two contexts are accepted. With zero or three or more, both arrays stay
        // empty, the returned map is empty, the id cells receive "", and parsing the empty end
        // date throws before any date cell is set.
        if (res.size() == 2) {
            c_this = res.get(1);
            c_prev = res.get(0);
            matrixMap.put(c_this[0], c_this);
            matrixMap.put(c_prev[0], c_prev);
        } else if (res.size() == 1) {
            c_this = res.get(0);
            c_prev = new String[]{"", "", "", ""};
            matrixMap.put(c_this[0], c_this);
        } else {
            c_this = new String[]{"", "", "", ""};
            c_prev = new String[]{"", "", "", ""};
        }

        //InietTARE I CTXT IN EXCEL DA USare PER IL CALCOLo
        //PASSANDO IL CODICE (in 1 cella excel)
        setSingleCellRangeValue(wb, "c_this_import", c_this[0]);
        setSingleCellRangeValue(wb, "c_this_prev_import", c_this[1]);
        setSingleCellRangeValue(wb, "c_prev_import", c_prev[0]);
        setSingleCellRangeValue(wb, "c_prev_prev_import", c_prev[1]);
        // The single "d" also accepts two-digit days. A missing start date leaves its cell unset.
        // An empty end date or an unparsable date throws, and every named cell after that point
        // in the try block stays unset.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-d");
        try {
            setSingleCellRangeValue(wb, "c_this_end_import", parser.parse(c_this[2]));
            if (!c_this[3].equals(""))
                setSingleCellRangeValue(wb, "c_this_start_import", parser.parse(c_this[3]));
            if (!c_prev[2].equals("")) {
                setSingleCellRangeValue(wb, "c_prev_end_import", parser.parse(c_prev[2]));
                if (!c_prev[3].equals(""))
                    setSingleCellRangeValue(wb, "c_prev_start_import", parser.parse(c_prev[3]));
            }
            setSingleCellRangeValue(wb, "c_this_end_input", parser.parse(c_this[2]));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return matrixMap;
    }

    /**
     * Returns two maps: [0] maps each row code, read from column row_code_nrcol of the data rows,
     * to its row index; [1] maps each column code, read from row col_code_nrrow, to its column
     * index. With first_row 5 and nr_row 3, rows 5, 6 and 7 are read. A repeated code keeps the
     * last index seen.
     */
    private HashMap[] getCellMap(Sheet sheet, HashMap<String, String> configMap) {
        HashMap[] map = new HashMap[2];
        map[0] = new HashMap<String, Integer>();
        map[1] = new HashMap<String, Integer>();

        // Both code positions default to 0, meaning the codes sit in column 0 and in row 0 unless
        // the sheet settings say otherwise.
        int row_code_nrcol;
        if (configMap.get("row_code_nrcol") != null)
            row_code_nrcol = Integer.parseInt(configMap.get("row_code_nrcol"));
        else
            row_code_nrcol = 0;
        int col_code_nrrow;
        if (configMap.get("col_code_nrrow") != null)
            col_code_nrrow = Integer.parseInt(configMap.get("col_code_nrrow"));
        else
            col_code_nrrow = 0;

        int first_row = Integer.parseInt(configMap.get("first_row"));
        int nr_row = Integer.parseInt(configMap.get("nr_row"));
        int first_col = Integer.parseInt(configMap.get("first_col"));
        int nr_col = Integer.parseInt(configMap.get("nr_col"));

        // Expects every data row to exist and to hold a text cell in the code column. Column
        // headers, by contrast, are skipped when missing.
        for (int i = first_row; i < first_row + nr_row; i++) {
            Row cur_row = sheet.getRow(i);
            String row_code = cur_row.getCell(row_code_nrcol).getStringCellValue();
            map[0].put(row_code, i);
        }

        for (int i = first_col; i < first_col + nr_col; i++) {
            Row cur_row = sheet.getRow(col_code_nrrow);
            if (cur_row != null)
                if (cur_row.getCell(i) != null) {
                    String row_code = cur_row.getCell(i).getStringCellValue();
                    map[1].put(row_code, i);
                }
        }

        return map;
    }

    private void recalculateAll(Workbook wb) {

        int nr_sheet = wb.getNumberOfSheets();
        for (int i = 0; i < nr_sheet; i++) {
            Sheet sheet = wb.getSheetAt(i);
            sheet.setForceFormulaRecalculation(true);
        }

    }

    /**
     * The column loop includes first_col + nr_cols, so nr_cols + 1 columns are cleared: first_col
     * 2 and nr_cols 3 clear columns 2 to 5. This matches the range that getFactsStringTable reads.
     */
    private void clearTableContent(Workbook wb, String sheetName) {
        Sheet sheet = wb.getSheet(sheetName);
        if (sheet != null) {
            HashMap<String, String> map = getSheetMap(sheet);

            int first_row = Integer.parseInt(map.get("first_row"));
            int nr_rows = Integer.parseInt(map.get("nr_row"));
            int first_col = Integer.parseInt(map.get("first_col"));
            int nr_cols = Integer.parseInt(map.get("nr_col"));

            for (int i = first_row; i < first_row + nr_rows; i++) {
                Row cur_row = sheet.getRow(i);
                for (int j = first_col; j < first_col + nr_cols + 1; j++) {
                    if (cur_row.getCell(j) != null) {
                        Cell cur_cell = cur_row.getCell(j);
                        if (cur_cell != null)
                            cur_cell.setCellType(Cell.CELL_TYPE_BLANK);
                    }
                }
            }
        }
    }

    /**
     * Places each fact of one report on its sheet. A fact is used when the table type is "1", or
     * when its context code equals c1_code; facts in the other context are ignored. Rows come from
     * the row-code map, and columns come from the column-code map, the c1_cols/c2_cols setting, or
     * the tuple position.
     */
    private void importQDataTable(Workbook wb, List dataList, String sheetName, HashMap<String, String[]> mapContext, HashMap<String, Element> mappingMap) {

        Sheet sheet = wb.getSheet(sheetName);

        if (sheet != null) {
            HashMap<String, String> map = getSheetMap(sheet);

            String c1_code = map.get("c1_code");
            String c2_code = map.get("c2_code");
            String c1 = map.get("c1_cols");
            String c2 = map.get("c2_cols");
            String[] c2_arr = null;
            String[] c1_arr = c1.split(";");
            if (c2 != null)
                c2_arr = c2.split(";");

            int first_row = Integer.parseInt(map.get("first_row"));
            int first_col = Integer.parseInt(map.get("first_col"));

            String tipo_tab = map.get("tipo_tab");

            HashMap[] cell_map = getCellMap(sheet, map);
            int tupPos = 0;
            Iterator iter = dataList.listIterator();
            while (iter.hasNext()) {
                String[] factData = (String[]) iter.next();
                // Only table type "3" treats facts as tuple members, and only facts read from
                // inside a tuple element carry a non-empty tuple code.
                boolean tuple_fact = tipo_tab.equals("3") && !factData[cDataTupleCodeCol].equals("");
                if (tipo_tab.equals("1") || factData[cDataCtxtCodeCol].equals(c1_code)) {
                    if (tuple_fact) {
                        // Reads the number after the first underscore and one leading letter:
                        // tuple code "X_N3" gives 3. When the heading cell above the first data
                        // row at first_col is "Totale", first_col holds a total, so N1 lands at
                        // first_col + 1. Otherwise the decrement puts N1 at first_col, mirroring
                        // how getFactsStringTable numbers tuple columns.
                        tupPos = Integer.parseInt(factData[cDataTupleCodeCol].split("_")[1].substring(1));
                        if (!sheet.getRow(first_row - 1).getCell(first_col).getStringCellValue().equals("Totale"))
                            tupPos--;
                    }
                    int cur_row, cur_col;
                    if (cell_map[0].get(factCoord(factData[cDataCellCodeCol])[0]) != null) {
                        cur_row = (Integer) cell_map[0].get(factCoord(factData[cDataCellCodeCol])[0]);
                        // A cell code with no column part takes its column straight from c1_cols
                        // or c2_cols, so that setting must then be a single column number; a list
                        // such as "3;4" fails to parse.
                        if (factCoord(factData[cDataCellCodeCol])[1] == null || factCoord(factData[cDataCellCodeCol])[1].equals("")) {
                            if (factData[cDataCtxtCodeCol].equals(c1_code)) {
                                cur_col = Integer.parseInt(c1);
                            } else {
                                cur_col = Integer.parseInt(c2);
                            }
                        } else if (tuple_fact) {
                            cur_col = tupPos + first_col;
                        } else {
                            cur_col = (Integer) cell_map[1].get(factCoord(factData[cDataCellCodeCol])[1]);
                        }
                    } else {
                        // nel caso di tabelle a una sola riga
                        cur_row = first_row;
                        // When the row part is not a known row code, the whole code is treated as
                        // a column code on first_row. This matches the underscore-free codes that
                        // getFactElemString produces for sheets without row codes.
                        cur_col = (Integer) cell_map[1].get(factCoord(factData[cDataCellCodeCol])[0]);
                    }

                    // The target row must already exist on the sheet; only a missing cell is
                    // created.
                    Row row = sheet.getRow(cur_row);
                    Cell cell;

                    if (row.getCell(cur_col) != null)
                        cell = row.getCell(cur_col);
                    else
                        cell = row.createCell(cur_col);
                    // The type is looked up by the full cell code; an unmapped code leaves type
                    // null, and the value is then stored as plain text.
                    Element curEl = mappingMap.get(factData[cDataCellCodeCol]);
                    String type;
                    if (curEl != null)
                        type = curEl.valueOf("@xbrl:type");
                    else
                        type = null;
                    mySetCellValue(cell, factData[cDataValueCol], type);
                }

            }
        }
    }

    /**
     * Scanner reads only the first token and uses the default locale, so "12 34" stores 12. Text
     * that is not a number in that locale is kept as a string.
     */
    private void formatNumericValue(Cell cell, String str_val) {
        Scanner scanner = new Scanner(str_val);
        if (scanner.hasNextDouble()) {
            double d = scanner.nextDouble();
            cell.setCellValue(d);
        } else {
            cell.setCellValue(str_val);
        }
    }

    private void formatPercentValue(Cell cell, String str_val) {
        // Swaps dots for commas before scanning, so "0.25" is read as "0,25". That parses as a
        // number only where the default locale uses a comma as its decimal separator; otherwise
        // the comma form is stored as text.
        Scanner scanner = new Scanner(str_val.replace(".", ","));
        if (scanner.hasNextDouble()) {
            double d = scanner.nextDouble();
            cell.setCellValue(d);
        } else {
            cell.setCellValue(str_val.replace(".", ","));
        }

    }

    private void formatBooleanValue(Cell cell, String str_val) {
        String str;
        // Only the exact strings "true" and "1" become "si". Everything else, including "TRUE" and
        // "", becomes "no". getFactElemString reverses this mapping on export.
        if (str_val.equals("true") || str_val.equals("1"))
            str = "si";
        else
            str = "no";
        cell.setCellValue(str);

    }

    private void formatDateValue(Cell cell, String value) {
        // Rewrites year-month-day text in day/month/year order, which is the form
        // getFactElemString parses back on export. Text that does not parse is stored unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String str;
        try {
            Date date = sdf.parse(value);
            SimpleDateFormat sdfItalian = new SimpleDateFormat("dd/MM/yyyy");
            str = sdfItalian.format(date);
        } catch (ParseException e) {
            str = value;
        }
        cell.setCellValue(str);

    }

    /**
     * Numeric types become numbers and percents go through comma handling. Text blocks turn
     * "<br/>" back into line breaks, booleans become si/no, and dates switch order. Any other or
     * null type stores the raw string.
     */
    private void mySetCellValue(Cell cell, String value, String type) {
        if ("monetary".equals(type))
            formatNumericValue(cell, value);
        else if ("decimal".equals(type))
            formatNumericValue(cell, value);
        else if ("shares".equals(type))
            formatNumericValue(cell, value);
        else if ("num:percent".equals(type))
            formatPercentValue(cell, value);
        else if ("string".equals(type))
            cell.setCellValue(value);
        else if ("nonnum:textBlock".equals(type))
            formatCell(cell, value);
        else if ("boolean".equals(type))
            formatBooleanValue(cell, value);
        else if ("date".equals(type))
            formatDateValue(cell, value);
        else {
            cell.setCellValue(value);
        }
    }

    private String[] factNodeToArray(Element fact) {
        String[] result = new String[cDataMatArrLength];
        // Missing attributes come back as "", so a fact outside any tuple has an empty tuple code
        // and importQDataTable treats it as a plain fact.
        result[cDataCellCodeCol] = fact.valueOf("@cell_code");
        result[cDataCtxtCodeCol] = fact.valueOf("@context_code");
        result[cDataTupleCodeCol] = fact.valueOf("@tuple_code");
        result[cDataValueCol] = fact.getText();
        return result;
    }


    /**
     * Splits a cell code at its first underscore: "R010_C020" gives {"R010", "C020"}, "R010" gives
     * {"R010", ""}, and "A_B_C" gives {"A", "B_C"}. The second slot is never null.
     */
    private String[] factCoord(String code) {
        String[] result = new String[2];
        String row = code.split("_")[0];
        String col = code.substring(row.length());
        result[0] = row;
        if (col.startsWith("_"))
            result[1] = col.substring(1, col.length());
        else
            result[1] = col;
        return result;
    }


    /**
     * Groups facts into lists keyed by report_code. Within each list, facts taken directly under
     * the root come first, followed by facts inside tuple elements. Any exception is printed and
     * the method returns null.
     */
    private HashMap<String, List> readQDimDataMatXML(Document doc) {
        try {
            HashMap<String, List> matrixMap = new HashMap<String, List>();
            HashSet<String> matrixSet = new HashSet<String>();

            List<Node> factList = doc.selectNodes("instance/fact");
            Iterator iter = factList.listIterator();
            while (iter.hasNext()) {
                Element fact = (Element) iter.next();
                String report_code = fact.valueOf("@report_code");
                String[] factArr = factNodeToArray(fact);
                //loop per tutti i fact non di tupla
                if (matrixSet.add(report_code)) {
                    List<String[]> list = new ArrayList<String[]>();
                    list.add(factArr);
                    matrixMap.put(report_code, list);
                } else
                    matrixMap.get(report_code).add(factArr);
            }

            //gestisce le tuple
            List<Node> factTupleList = doc.selectNodes("instance/tuple/fact");
            Iterator tupleIter = factTupleList.listIterator();
            while (tupleIter.hasNext()) {
                Element fact = (Element) tupleIter.next();
                // Copies the parent tuple's code onto each fact as a tuple_code attribute, which
                // changes the caller's Document in place so that factNodeToArray can read it.
                fact.addAttribute("tuple_code", fact.valueOf("../@code"));
                String report_code = fact.valueOf("@report_code");
                String[] factArr = factNodeToArray(fact);
                if (matrixSet.add(report_code)) {
                    List<String[]> list = new ArrayList<String[]>();
                    list.add(factArr);
                    matrixMap.put(report_code, list);
                } else
                    matrixMap.get(report_code).add(factArr);
            }
            return matrixMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Visits sheets in workbook order. A sheet that throws is logged and contributes nothing,
     * because getFactsStringTable returns its text only once it finishes, and later sheets are
     * still processed.
     */
    private String getFactsString(Workbook wb, HashMap<String, Element> mappingMap) {

        StringBuilder sb = new StringBuilder();

        // cicla i fogli con il nome T
        int nr_sheet = wb.getNumberOfSheets();
        for (int i = 0; i < nr_sheet; i++) {
            Sheet sheet = wb.getSheetAt(i);
            if (wb.getSheetName(i).startsWith("T0")) {
                try {
                    sb.append(getFactsStringTable(wb, sheet, mappingMap));

                } catch (Exception e) {
                    log.error("Errore nel foglio " + wb.getSheetName(i));
                    log.error(e);
                }
            }

        }

        return sb.toString();
    }

    /**
     * Fills the template held in the named cell "fact" by replacing the placeholders [rep],
     * [cell], [cntx] and [val]. The template is read again for each fact. An empty or null value
     * yields "", so blank cells produce no fact.
     */
    private String getFactElemString(Workbook wb, String row_code, String col_code, String cntx_code, String value, HashMap<String, Element> mappingMap) {
        String fact = getSingleCellRangeValue(wb, "fact");
        //Nel caso di fatti non valorizzati il record non va inserito nell'istanza. (Io ne avvio l'insert solo se il valore è non nullo)

        if (value != null && !value.equals("")) {
            String rep;
            // The report code is the first five characters of the row code when it is longer than
            // five characters, and otherwise the first five of the column code, which must then
            // have at least five characters.
            if (row_code.length() > 5)
                rep = row_code.substring(0, 5);
            else
                rep = col_code.substring(0, 5);
            String code = row_code;
            if (col_code != null && !col_code.equals("")) {
                // Row "R010" with column "C020" gives "R010_C020". With an empty row code the
                // leading underscore is removed, so "" and "C020" give "C020", which factCoord and
                // importQDataTable read back as a column on first_row.
                code += "_" + col_code;
                //questo if prende il caso in cui la tabella non ha l'intestazione quindi fila==0
                if (code.startsWith("_"))
                    code = code.substring(1, code.length());
            }
            String result = searchReplace(fact, "[rep]", rep);
            result = searchReplace(result, "[cell]", code);
            result = searchReplace(result, "[cntx]", cntx_code);
            //-----------------------------------------------------------------------

            Element curEl = mappingMap.get(code);
            String type;
            if (curEl != null)
                type = curEl.valueOf("@xbrl:type");
            else
                type = null;
            // Reverses the import conversions: day/month/year text becomes year-month-day, and
            // "si" or "1" becomes "true" while anything else becomes "false". The type comparison
            // here ignores case, unlike mySetCellValue.
            if ("date".equalsIgnoreCase(type)) {
                try {
                    SimpleDateFormat sdfItalian = new SimpleDateFormat("dd/MM/yyyy");
                    Date date = sdfItalian.parse(value);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    result = searchReplace(result, "[val]", sdf.format(date));
                } catch (ParseException e) {
                    result = searchReplace(result, "[val]", value);
                }
            } else if ("boolean".equalsIgnoreCase(type)) {
                String str;
                if (value.equals("si") || value.equals("1"))
                    str = "true";
                else
                    str = "false";
                result = searchReplace(result, "[val]", str);
            } else
                result = searchReplace(result, "[val]", value);
            //-----------------------------------------------------------------------
            return result;
        }

        return "";
    }


    /**
     * Reads settings from the first 20 columns of the sheet: row 0 holds the keys and row 1 the
     * values below them. Whole numbers are stored without a fraction, formulas are evaluated (and
     * replaced in the cell by their result), and other cell types are left out. Rows 0 and 1 must
     * exist.
     */
    private HashMap<String, String> getSheetMap(Sheet sheet) {
        Row row_0 = sheet.getRow(0);
        Row row_1 = sheet.getRow(1);
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < 20; i++) {
            if (row_0.getCell(i) != null) {
                String key = row_0.getCell(i).getStringCellValue();
                Cell cell = row_1.getCell(i);
                if (cell != null)
                    switch (cell.getCellType()) {
                        case Cell.CELL_TYPE_STRING:
                            map.put(key, cell.getStringCellValue());
                            break;
                        case Cell.CELL_TYPE_NUMERIC:
                            map.put(key, getStringVal(cell.getNumericCellValue()));
                            break;
                        case Cell.CELL_TYPE_FORMULA:
                            map.put(key, getFormulaValue(sheet.getWorkbook(), cell));
                            break;
                    }
            }
        }
        return map;
    }

    /**
     * Walks the data area column by column, with rows inside each column, so facts come out
     * grouped per column. Row codes come from column 0 and column codes from row 2; a numeric
     * column code such as 20.0 becomes "20".
     */
    private String getFactsStringTable(Workbook wb, Sheet sheet, HashMap<String, Element> mappingMap) {
        StringBuilder sb = new StringBuilder();
        HashMap<String, String> map = getSheetMap(sheet);
        String c1 = map.get("c1_cols");
        String c2 = map.get("c2_cols");
        String tipo_tab = map.get("tipo_tab");
        boolean is_tuple = tipo_tab.equals("3");
        boolean tuple_total = false;
        String[] c2_arr = null;
        String[] c1_arr = c1.split(";");
        if (c2 != null)
            c2_arr = c2.split(";");


        Row col_code_row = sheet.getRow(2);

        int first_row = Integer.parseInt(map.get("first_row"));
        int nr_rows = Integer.parseInt(map.get("nr_row"));
        int first_col = Integer.parseInt(map.get("first_col"));
        int nr_cols = Integer.parseInt(map.get("nr_col"));
        String tuple_cntx_code = null;
        String tuple_code = null;

        // For tuple tables the context is fixed to the one of first_col, the tuple code comes from
        // column 0 of the first data row, and up to 21 columns (first_col to first_col + 20) are
        // scanned regardless of nr_col.
        if (is_tuple) {
            Row tuple_heading_row = sheet.getRow(first_row - 1);
            if (tuple_heading_row.getCell(first_col).getCellType() == Cell.CELL_TYPE_STRING)
                tuple_total = (tuple_heading_row.getCell(first_col).getStringCellValue().equals("Totale"));
            tuple_cntx_code = getCellColContext(first_col, c1_arr, c2_arr, map);
            tuple_code = sheet.getRow(first_row).getCell(0).getStringCellValue();
            nr_cols = 20; //max tuple nr col
        }
        int prog = 0;
        for (int j = first_col; j < (first_col + nr_cols + 1); j++) {
            StringBuilder sb_col = new StringBuilder();
            boolean tuple_element;
            // When the heading at first_col is "Totale", that column is written as ordinary facts
            // and the next column is tuple N1. Otherwise first_col itself is N1. prog also
            // advances on empty columns, so each tuple number always matches its column position.
            tuple_element = is_tuple && (!tuple_total || j != first_col);

            if (tuple_element)
                prog++;

            for (int i = first_row; i < (first_row + nr_rows); i++) {
                Row cur_row = sheet.getRow(i);
                String row_code;
                if (cur_row != null && cur_row.getCell(0) != null)
                    row_code = cur_row.getCell(0).getStringCellValue();
                else
                    row_code = "";
                if (cur_row != null && cur_row.getCell(j) != null) {
                    String col_code = null;
                    if (col_code_row != null && col_code_row.getCell(j) != null)
                        if (col_code_row.getCell(j).getCellType() == Cell.CELL_TYPE_NUMERIC)
                            col_code = getStringVal(col_code_row.getCell(j).getNumericCellValue());
                        else
                            col_code = col_code_row.getCell(j).getStringCellValue();
                    Cell cur_cell = cur_row.getCell(j);
                    if (cur_cell != null && cur_cell.getCellType() != Cell.CELL_TYPE_BLANK) {
                        String cntx_code;
                        if (is_tuple)
                            cntx_code = getCellColContext(first_col, c1_arr, c2_arr, map);
                        else
                            cntx_code = getCellColContext(j, c1_arr, c2_arr, map);

                        String value;
                        switch (cur_cell.getCellType()) {
                            case Cell.CELL_TYPE_STRING:
                                // Line breaks become "<br/>" before escaping, so those tags reach
                                // the output as "&lt;br/&gt;" text, not as markup.
                                value = myEscape(formatString(cur_cell.getStringCellValue()));
                                break;
                            case Cell.CELL_TYPE_NUMERIC:
                                if (HSSFDateUtil.isCellDateFormatted(cur_cell))
                                    value = getStringDateVal(cur_cell.getDateCellValue());
                                else
                                    value = getStringVal(cur_cell.getNumericCellValue());
                                break;
                            case Cell.CELL_TYPE_FORMULA:
                                value = getFormulaValue(sheet.getWorkbook(), cur_cell);
                                if (value != null)
                                    value = myEscape(value);
                                break;
                            // Boolean and error cells yield "", so getFactElemString emits nothing
                            // for them.
                            default:
                                value = "";
                                break;
                        }

                        sb_col.append(getFactElemString(wb, row_code, col_code, cntx_code, value, mappingMap));
                    }
                }
            }
            // Only tuple columns that produced at least one fact are wrapped, giving for example
            // tuple code "X_N2" for the second tuple column. Ordinary columns are appended
            // unwrapped.
            if (tuple_element && sb_col.length() > 0) {
                String tuple_start = "<tuple code ='" + tuple_code + "_N" + prog + "' context_code='" + tuple_cntx_code + "'>";
                sb.append(tuple_start).append(sb_col).append("</tuple>");
            } else
                sb.append(sb_col);

        }


        return sb.toString();
    }

    private String getStringDateVal(Date date) {
        SimpleDateFormat sdfItalian = new SimpleDateFormat("dd/MM/yyyy");

        return sdfItalian.format(date);
    }

    /**
     * Any column whose index, as text, is listed in c1_cols gets c1_code, and every other column
     * gets c2_code. With c1_cols "3;5", column 4 falls to c2_code, and becomes null when that key
     * is absent.
     */
    private String getCellColContext(int col_index, String[] c1, String[] c2, HashMap<String, String> map) {
        if (Arrays.asList(c1).contains(Integer.toString(col_index)))
            return map.get("c1_code");
        else
            return map.get("c2_code");
    }

    /**
     * Whole values print without a fraction, so 3.0 gives "3" while 2.5 gives "2.5". NaN fails the
     * comparison and gives "NaN".
     */
    private String getStringVal(double d) {
        if (Math.floor(d) == d) {
            long i = (long) d;
            return Long.toString(i);
        } else
            return Double.toString(d);
    }

    /**
     * @param wb workbook
     * @param cell the formula cell
     * @return String
     */

    private String getFormulaValue(Workbook wb, Cell cell) {
        // evaluateInCell overwrites the formula with its computed value, so the workbook in memory
        // loses that formula. Boolean, blank and error results all return null; an error
        // additionally prints its code and row index to standard output.
        FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
        if (cell != null) {
            switch (evaluator.evaluateInCell(cell).getCellType()) {
                case Cell.CELL_TYPE_BOOLEAN:
                    break;
                case Cell.CELL_TYPE_NUMERIC:
                    return getStringVal(cell.getNumericCellValue());
                case Cell.CELL_TYPE_STRING:
                    return cell.getStringCellValue();
                case Cell.CELL_TYPE_BLANK:
                    break;
                case Cell.CELL_TYPE_ERROR:
                    System.out.println(cell.getErrorCellValue());
                    System.out.println(cell.getRowIndex());
                    break;
                // CELL_TYPE_FORMULA will never happen
                case Cell.CELL_TYPE_FORMULA:
                    break;
            }
        }
        return null;
    }


    /**
     * The name must exist in the workbook. Only the first cell of the area it refers to is read,
     * and that sheet, row and cell must all exist. Boolean cells give "", and a formula with no
     * text or number result gives null.
     */
    private String getSingleCellRangeValue(Workbook wb, String range_name_str) {
        int range_name_idx = wb.getNameIndex(range_name_str);
        Name range_name = wb.getNameAt(range_name_idx);

        AreaReference aref = new AreaReference(range_name.getRefersToFormula());
        CellReference inst_start_cell = aref.getFirstCell();

        Sheet s = wb.getSheet(inst_start_cell.getSheetName());
        Row r = s.getRow(inst_start_cell.getRow());
        Cell c = r.getCell(inst_start_cell.getCol());
        switch (c.getCellType()) {
            case Cell.CELL_TYPE_STRING:
                return c.getStringCellValue();
            case Cell.CELL_TYPE_NUMERIC:
                return getStringVal(c.getNumericCellValue());
            case Cell.CELL_TYPE_FORMULA:
                return getFormulaValue(wb, c);
            default:
                return "";
        }
    }

    /**
     * Writes into the first cell of the named area; that cell must already exist, because it is
     * never created here.
     */
    private void setSingleCellRangeValue(Workbook wb, String range_name_str, String value) {
        int range_name_idx = wb.getNameIndex(range_name_str);
        Name range_name = wb.getNameAt(range_name_idx);

        AreaReference aref = new AreaReference(range_name.getRefersToFormula());
        CellReference inst_start_cell = aref.getFirstCell();

        Sheet s = wb.getSheet(inst_start_cell.getSheetName());
        Row r = s.getRow(inst_start_cell.getRow());
        Cell c = r.getCell(inst_start_cell.getCol());
        c.setCellValue(value);

    }

    /**
     * POI stores a Date as a numeric date serial, so how it displays depends on the existing cell
     * style.
     */
    private void setSingleCellRangeValue(Workbook wb, String range_name_str, Date value) {
        int range_name_idx = wb.getNameIndex(range_name_str);
        Name range_name = wb.getNameAt(range_name_idx);

        AreaReference aref = new AreaReference(range_name.getRefersToFormula());
        CellReference inst_start_cell = aref.getFirstCell();

        Sheet s = wb.getSheet(inst_start_cell.getSheetName());
        Row r = s.getRow(inst_start_cell.getRow());
        Cell c = r.getCell(inst_start_cell.getCol());
        c.setCellValue(value);
    }

    /**
     * Replaces every occurrence of find, working left to right. The text inserted by a replacement
     * is never searched again, because the recursion continues only on what follows it: replacing
     * "a" with "aa" in "aba" gives "aabaa". A null argument returns inString unchanged.
     */
    public String searchReplace(String inString, String find, String replace) {
        if (inString != null && find != null && replace != null) {
            if (inString.length() == 0)
                return inString;
            int i = inString.indexOf(find);
            if (i == -1)
                return inString;
            else
                return (inString.substring(0, i) + replace + searchReplace(inString.substring(i + find.length()), find, replace));
        } else
            return inString;
    }


    protected static Document parseXML(String xmlFilePath) throws Exception {
        File xmlFile = new File(xmlFilePath);
        SAXReader reader = new SAXReader();
        // do not resolve external entities or DTDs
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Adjacent text pieces are merged and surrounding whitespace is stripped, so a fact's
        // getText returns its value without leading or trailing blanks.
        reader.setMergeAdjacentText(true);
        reader.setStripWhitespaceText(true);
        return reader.read(xmlFile);
    }

    /**
     * Joins the lines of a cell with "<br/>". Lines from one containing "<table" up to the one
     * before the line containing "</table>" are joined with no separator, and the closing line
     * itself does get one. Because hasNext looks for a token, trailing blank lines are dropped.
     * For example, "a\nb" builds "a<br/>b<br/>", and cutting five characters (the length of
     * "<br/>") leaves "a<br/>b".
     */
    private String formatString(String strCell) {
        StringBuilder s = new StringBuilder();
        Scanner sc = new Scanner(strCell);
        boolean table = false;
        while (sc.hasNext()) {
            String nextInputLine = sc.nextLine();
            if (nextInputLine.toLowerCase().indexOf("<table") != -1) {
                System.out.println("Inizio tabella html");
                table = true;
            }
            if (nextInputLine.toLowerCase().indexOf("</table>") != -1) {
                System.out.println("Fine tabella html");
                table = false;
            }
            if (table)
                s.append(nextInputLine);
            else
                s.append(nextInputLine).append("<br/>");
        }
        String str = s.toString();
        if(str.length() >= 5)
            return str.substring(0, str.length() - 5);
        else
            return str;
    }

    private void formatCell(Cell cell, String str) {
        cell.setCellValue(searchReplace(str, "<br/>", "\n"));
    }

    /**
     * Escapes only '<', '>' and '&', so "a<b&c" becomes "a&lt;b&amp;c". Quote characters pass
     * through as they are.
     */
    private String myEscape(String str) {

        StringBuilder s = new StringBuilder(str.length());
        CharacterIterator it1 = new StringCharacterIterator(str);
        for (char ch = it1.first(); ch != CharacterIterator.DONE; ch = it1.next()) {
            switch (ch) {
                case '>':
                    s.append("&gt;");
                    break; // case '>'
                case '<':
                    s.append("&lt;");
                    break; // case '<'
                case '&':
                    s.append("&amp;");
                    break; // case '&'
                default:
                    s.append(ch);
                    break; // case default
            } // switch
        }
        return s.toString();
    }


}
