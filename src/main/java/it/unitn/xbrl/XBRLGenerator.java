package it.unitn.xbrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The four buttons of the main window. The first three prepare the current workbook, which
 * "Genera xbrl" turns into an instance. Every error is logged and shown to the user, and the
 * method then answers false (null for the export), so the window's buttons stay as they were.
 */
public class XBRLGenerator {

    private static final String TEMPLATE_XLS = "/xbrl_template.xls";
    private static final String MAPPING_XML = "/xbrl_mapping.xml";

    private Logger log = Logger.getLogger(getClass());

    private QDimData qDimData = new QDimData();

    // codice della cella -> elemento del mapping con il suo xbrl:type
    private HashMap<String, Element> mappingMap = new HashMap<String, Element>();

    // Il file excel su cui lavora "Genera xbrl"
    private String xlsPath;

    public XBRLGenerator() {
        try {
            Document mapping = new SAXReader().read(getClass().getResourceAsStream(MAPPING_XML));
            Iterator iter = mapping.getRootElement().elementIterator();
            while (iter.hasNext()) {
                Element el = (Element) iter.next();
                mappingMap.put(el.attributeValue("code"), el);
            }
        } catch (Exception e) {
            log.error("Impossibile leggere il mapping " + MAPPING_XML, e);
        }
    }

    /**
     * Nuovo Bilancio: copia il template nel file scelto e ne svuota le tabelle.
     */
    public boolean getNewXBRLInstance() {
        try {
            String path = chooseFile(true, "File excel (.xls)", "xls");
            if (path == null)
                return false;
            copyTemplate(path);
            qDimData.clearContents(path);
            xlsPath = path;
            if (log.isDebugEnabled()) {
                log.debug("Nuovo bilancio creato: " + xlsPath);
            }
            return true;
        } catch (Exception e) {
            showError(e);
            return false;
        }
    }

    /**
     * Import xbrl: legge un'istanza e la riporta in un nuovo file excel creato dal template.
     */
    public boolean getImportXBRLInstance() {
        try {
            String xbrlPath = chooseFile(false, "Istanza xbrl (.xbrl, .xml)", "xbrl", "xml");
            if (xbrlPath == null)
                return false;
            Document doc = QDimData.parseXML(xbrlPath);
            String path = chooseFile(true, "File excel (.xls)", "xls");
            if (path == null)
                return false;
            copyTemplate(path);
            qDimData.importXMLInstance(path, doc, mappingMap);
            xlsPath = path;
            if (log.isDebugEnabled()) {
                log.debug("Istanza " + xbrlPath + " importata in " + xlsPath);
            }
            return true;
        } catch (Exception e) {
            showError(e);
            return false;
        }
    }

    /**
     * Carica excel: il file scelto, gia' compilato dall'utente, diventa quello corrente.
     */
    public boolean getPreCompXBRLInstance() {
        String path = chooseFile(false, "File excel (.xls)", "xls");
        if (path == null)
            return false;
        xlsPath = path;
        if (log.isDebugEnabled()) {
            log.debug("Caricato il file excel " + xlsPath);
        }
        return true;
    }

    /**
     * Genera xbrl: scrive l'istanza del file excel corrente nel file scelto e ritorna il percorso
     * del file excel.
     */
    public String exportXBRLInstance() {
        try {
            String instance = qDimData.getXMLInstance(xlsPath, mappingMap);
            String path = chooseFile(true, "Istanza xbrl (.xbrl)", "xbrl");
            if (path == null)
                return null;
            Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            try {
                out.write(instance);
            } finally {
                out.close();
            }
            if (log.isDebugEnabled()) {
                log.debug("Istanza scritta in " + path);
            }
            return xlsPath;
        } catch (Exception e) {
            showError(e);
            return null;
        }
    }

    private void copyTemplate(String path) throws Exception {
        InputStream in = getClass().getResourceAsStream(TEMPLATE_XLS);
        try {
            Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
    }

    /**
     * Ritorna il percorso scelto, o null se l'utente annulla. Al salvataggio aggiunge
     * l'estensione se manca.
     */
    private String chooseFile(boolean save, String description, String... extensions) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
        int ret = save ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
        if (ret != JFileChooser.APPROVE_OPTION)
            return null;
        String path = chooser.getSelectedFile().getAbsolutePath();
        if (save && !path.toLowerCase().endsWith("." + extensions[0]))
            path += "." + extensions[0];
        return path;
    }

    private void showError(Exception e) {
        log.error("Errore: " + e, e);
        JOptionPane.showMessageDialog(null, "Errore: " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
    }
}
