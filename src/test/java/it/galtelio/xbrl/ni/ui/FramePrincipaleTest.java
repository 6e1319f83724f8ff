/*
 * Drives the main window as a user would: each test clicks a button on the Swing event thread and,
 * from the test thread, answers the file choosers and error dialogs that the click opens, then
 * waits for the click to finish. Between steps, workbooks are read and filled with POI, and
 * results are checked in the files written to a temporary folder. After each action, assertButtons
 * checks which buttons are enabled.
 */
package it.galtelio.xbrl.ni.ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * I quattro bottoni della finestra, cliccati come farebbe l'utente: i file dialog e i messaggi di
 * errore sono risposti dal test.
 */
public class FramePrincipaleTest {

	/**
	 * Each test gets its own empty folder, so the list() checks later see only the files that test
	 * created.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FramePrincipale frame;

	@Before
	public void apri() throws Exception {
		// The window is built on the event thread, and get() blocks until the constructor has run,
		// so every test starts with a complete frame.
		frame = onEdt(FramePrincipale::new).get();
	}

	@After
	public void chiudi() {
		frame.dispose();
	}

	@Test
	public void nuovoBilancioCreaIlFileDalTemplate() throws Exception {
		// The name has no extension; the check below reads "nuovo.xls" because the save dialog
		// path appends the first extension when it is missing.
		clickAndAnswer(frame.bottone___nuovo_bilancio, new File(tmp.getRoot(), "nuovo"));

		Workbook wb = read(new File(tmp.getRoot(), "nuovo.xls"));
		assertEquals("T0003", wb.getSheetName(3));
		// A blank C5 shows that the template's tables were emptied after the copy.
		assertEquals(Cell.CELL_TYPE_BLANK, cell(wb, "T0001!C5").getCellType());
		// After a successful start, the three preparing buttons are off and only Genera xbrl is
		// on.
		assertButtons(frame, false);
	}

	@Test
	public void roundTripNuovoGeneraImport() throws Exception {
		// Locale.setDefault is JVM-wide, so the previous default is kept here and restored in the
		// outer finally so later tests are unaffected.
		Locale locale = Locale.getDefault();
		// le percentuali importate si leggono con la virgola decimale
		Locale.setDefault(Locale.ITALY);
		try {
			File xls = new File(tmp.getRoot(), "bilancio.xls");
			clickAndAnswer(frame.bottone___nuovo_bilancio, xls);

			Workbook wb = read(xls);
			// The generated context checked below ends on this date and starts on the day after
			// the same date one year earlier.
			cell(wb, "Istanza!B3").setCellValue(new GregorianCalendar(2015, Calendar.JUNE, 30).getTime());
			cell(wb, "T0001!C5").setCellValue(1500);
			cell(wb, "T0001!D5").setCellValue(1200);
			cell(wb, "T0001!C7").setCellValue(0.24);
			cell(wb, "T0002!C5").setCellValue(10000);
			cell(wb, "T0002!E5").setCellValue("voto pieno");
			cell(wb, "T0003!C5").setCellValue("Alfa srl");
			cell(wb, "T0003!C6").setCellValue(new GregorianCalendar(2010, Calendar.MARCH, 15).getTime());
			cell(wb, "T0003!C8").setCellValue("si");
			// A newline, angle brackets and an ampersand check that escaping survives both export
			// and import.
			cell(wb, "T0003!C9").setCellValue("riga uno\nriga <due> & tre");
			cell(wb, "T0003!E5").setCellValue("Beta spa");
			cell(wb, "T0003!E8").setCellValue("no");
			write(wb, xls);

			File xbrl = new File(tmp.getRoot(), "istanza.xbrl");
			// Only one dialog opens here, the save dialog, because the workbook created above is
			// already the current one.
			clickAndAnswer(frame.bottone___genera_xbrl, xbrl);
			String instance = new String(Files.readAllBytes(xbrl.toPath()), StandardCharsets.UTF_8);
			assertTrue(instance, instance.contains("<context id='c_this' id_prev='c_prev'><period>"
					+ "<startDate>2014-07-01</startDate><endDate>2015-06-30</endDate></period></context>"));
			// A date cell is exported in year-month-day form; on import it comes back as
			// day/month/year text, as checked further down.
			assertTrue(instance, instance.contains("cell_code='T0003R02_C01' context_code='c_this'>2010-03-15</fact>"));
			assertTrue(instance, instance.contains("<tuple code ='T0003R01_N3' context_code='c_this'>"));

			// The import runs in a second, separate window, so the result cannot rely on any state
			// left in the first frame.
			FramePrincipale altro = onEdt(FramePrincipale::new).get();
			try {
				File importato = new File(tmp.getRoot(), "importato.xls");
				// Two dialogs are answered in order: the instance to read, then the excel file to
				// create from the template.
				clickAndAnswer(altro.bottone___import_xbrl, xbrl, importato);
				assertButtons(altro, false);

				wb = read(importato);
				assertEquals(new GregorianCalendar(2015, Calendar.JUNE, 30).getTime(),
						cell(wb, "Istanza!B3").getDateCellValue());
				assertEquals("c_this", cell(wb, "Istanza!B6").getStringCellValue());
				assertEquals(1500, cell(wb, "T0001!C5").getNumericCellValue(), 0);
				assertEquals(1200, cell(wb, "T0001!D5").getNumericCellValue(), 0);
				assertEquals(0.24, cell(wb, "T0001!C7").getNumericCellValue(), 0);
				assertEquals(10000, cell(wb, "T0002!C5").getNumericCellValue(), 0);
				assertEquals("voto pieno", cell(wb, "T0002!E5").getStringCellValue());
				assertEquals("Alfa srl", cell(wb, "T0003!C5").getStringCellValue());
				// The imported date is a text cell, not a date cell.
				assertEquals("15/03/2010", cell(wb, "T0003!C6").getStringCellValue());
				assertEquals("si", cell(wb, "T0003!C8").getStringCellValue());
				assertEquals("riga uno\nriga <due> & tre", cell(wb, "T0003!C9").getStringCellValue());
				assertEquals("Beta spa", cell(wb, "T0003!E5").getStringCellValue());
				assertEquals("no", cell(wb, "T0003!E8").getStringCellValue());
			} finally {
				altro.dispose();
			}
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void caricaExcelEGeneraXbrl() throws Exception {
		File xls = new File(tmp.getRoot(), "compilato.xls");
		// The template is loaded straight from the classpath rather than through Nuovo Bilancio,
		// so the file imitates one the user prepared by hand.
		InputStream template = getClass().getResourceAsStream("/xbrl_template.xls");
		Workbook wb = new HSSFWorkbook(template);
		template.close();
		// This value is above the int range; the expected fact shows it written as plain digits,
		// with no exponent or decimals.
		cell(wb, "T0001!C5").setCellValue(3000000000d);
		// una riga mancante nell'intervallo dei dati e un testo calcolato da una formula
		wb.getSheet("T0001").removeRow(wb.getSheet("T0001").getRow(7));
		// A formula that yields text; the expected output shows its result with &, < and >
		// escaped.
		cell(wb, "T0002!E5").setCellFormula("\"Alfa & <Beta>\"");
		write(wb, xls);

		// Carica excel opens only one dialog and does not read the file.
		clickAndAnswer(frame.bottone___load_excel, xls);
		assertButtons(frame, false);

		File xbrl = new File(tmp.getRoot(), "compilato.xbrl");
		clickAndAnswer(frame.bottone___genera_xbrl, xbrl);
		String instance = new String(Files.readAllBytes(xbrl.toPath()), StandardCharsets.UTF_8);
		assertTrue(instance, instance.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><instance>"));
		// Because the closing tag follows the T0002 fact, no fact may be written after it; there
		// is also no fact for the removed row.
		assertTrue(instance, instance.contains("<fact report_code='T0001' cell_code='T0001R01' context_code='c_this'>3000000000</fact>"
				+ "<fact report_code='T0002' cell_code='T0002R01_C03' context_code='c_this'>Alfa &amp; &lt;Beta&gt;</fact></instance>"));
	}

	@Test
	public void annullaNonCambiaNulla() throws Exception {
		// The cast makes the varargs array hold one null element instead of being a null array;
		// answer(null) then cancels the dialog.
		clickAndAnswer(frame.bottone___nuovo_bilancio, (File) null);
		clickAndAnswer(frame.bottone___import_xbrl, (File) null);

		assertButtons(frame, true);
		// Cancelling the first dialog of each action leaves the buttons unchanged and creates no
		// file.
		assertArrayEquals(new String[0], tmp.getRoot().list());
	}

	@Test
	public void fileNonValidiMostranoUnErrore() throws Exception {
		// A file with an .xls name but text content. It is used first as an instance and then as a
		// workbook.
		File testo = tmp.newFile("testo.xls");
		Files.write(testo.toPath(), "non sono un file excel".getBytes(StandardCharsets.UTF_8));

		// click is used instead of clickAndAnswer because the error dialog is modal and must be
		// closed before the click can finish.
		Future<?> click = click(frame.bottone___import_xbrl);
		// Parsing this text as XML fails, so the error appears before the second chooser would
		// open.
		answer(testo);
		assertTrue(dismissError().startsWith("Errore"));
		click.get(20, SECONDS);
		assertButtons(frame, true);

		// Loading succeeds because nothing is read yet. The failure comes when Genera xbrl reads
		// the workbook, which happens before its save dialog.
		clickAndAnswer(frame.bottone___load_excel, testo);
		click = click(frame.bottone___genera_xbrl);
		assertTrue(dismissError().startsWith("Errore"));
		click.get(20, SECONDS);
		// No instance file was written, because the error came before the save dialog.
		assertArrayEquals(new String[] {"testo.xls"}, tmp.getRoot().list());
	}

	/**
	 * true means the three preparing buttons are enabled and Genera xbrl is disabled; false
	 * expects the reverse.
	 */
	private static void assertButtons(FramePrincipale f, boolean iniziali) {
		assertEquals(iniziali, f.bottone___nuovo_bilancio.isEnabled());
		assertEquals(iniziali, f.bottone___import_xbrl.isEnabled());
		assertEquals(iniziali, f.bottone___load_excel.isEnabled());
		assertEquals(!iniziali, f.bottone___genera_xbrl.isEnabled());
	}

	/**
	 * The task runs through invokeLater. An exception from the callable comes back from get() as
	 * an ExecutionException, which fails the calling test.
	 */
	static <T> Future<T> onEdt(Callable<T> callable) {
		FutureTask<T> task = new FutureTask<T>(callable);
		SwingUtilities.invokeLater(task);
		return task;
	}

	/** Clicca il bottone, risponde ai file dialog nell'ordine e attende la fine dell'azione. */
	private static void clickAndAnswer(JButton button, File... files) throws Exception {
		Future<?> click = click(button);
		for (File file : files)
			answer(file);
		// Waits at most 20 seconds, so a dialog that was never answered times the test out instead
		// of hanging it.
		click.get(20, SECONDS);
	}

	private static Future<?> click(JButton button) {
		return onEdt(() -> {
			// doClick blocks inside the handler while its modal dialogs are open. Those dialogs
			// run their own event loop, so the invokeAndWait calls in answer and dismissError can
			// still run.
			button.doClick();
			return null;
		});
	}

	/** Risponde al file dialog aperto: il file scelto, o annulla con null. */
	private static void answer(File file) throws Exception {
		JFileChooser chooser = waitFor(JFileChooser.class);
		// The selection is changed on the event thread, as Swing components need.
		SwingUtilities.invokeAndWait(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	private static String dismissError() throws Exception {
		JOptionPane pane = waitFor(JOptionPane.class);
		assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
		// Setting the pane's value closes its modal dialog, which lets the click that opened it go
		// on.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return (String) pane.getMessage();
	}

	/** Il primo componente del tipo dato in una finestra visibile. */
	static <T extends Component> T waitFor(Class<T> type) throws Exception {
		// 200 tries of 50 ms give about ten seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Only windows still showing are searched, so disposed frames and hidden dialogs
				// from earlier steps are skipped.
				T found = w.isShowing() ? find(w, type) : null;
				if (found != null)
					return found;
			}
			Thread.sleep(50);
		}
		fail("Nessuna finestra con " + type.getSimpleName());
		// Not reached, since fail throws; it is needed only for the compiler.
		return null;
	}

	/**
	 * Depth-first search that returns the component itself, or else the first match found among
	 * its descendants.
	 */
	private static <T extends Component> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static Workbook read(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			return new HSSFWorkbook(in);
		} finally {
			in.close();
		}
	}

	private static void write(Workbook wb, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();
	}

	private static Cell cell(Workbook wb, String ref) {
		CellReference cr = new CellReference(ref);
		// CellReference parses "Sheet!C5" into zero-based row and column indexes. The row must
		// already exist in the sheet; only a missing cell is created.
		Row row = wb.getSheet(cr.getSheetName()).getRow(cr.getRow());
		Cell c = row.getCell(cr.getCol());
		return c != null ? c : row.createCell(cr.getCol());
	}
}
