package it.galtelio.xbrl.ni.ui;

import it.unitn.xbrl.XBRLGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * Main window. The first three buttons each prepare an instance in xbrlGenerator. Once one
 * succeeds, all three are disabled and only "Genera xbrl" stays enabled. No code here re-enables
 * them, so each window works on a single instance.
 */
public class FramePrincipale extends JFrame implements ActionListener {

	// Logger
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * One generator per frame, shared by every button, so the instance prepared by the first three
	 * buttons is the one that "Genera xbrl" exports.
	 */
	private XBRLGenerator xbrlGenerator = new XBRLGenerator();

	// Elementi base
	JButton bottone___nuovo_bilancio = new JButton("Nuovo Bilancio");
	JButton bottone___import_xbrl = new JButton("Import xbrl");
	JButton bottone___load_excel = new JButton("Carica excel");
	JButton bottone___genera_xbrl = new JButton("Genera xbrl");

	// Numero seriale
	private static final long serialVersionUID = 1L;

	public FramePrincipale() {

		super(Constants.APP_NAME + " ver. " + Constants.APP_VERSIONE);

		// In caso di click sulla X in alto a darcx il tool deve
		// chiudere completamente l'applicazione
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Setta l'icona per il frame
		BufferedImage image = null;

		try {
			// The leading "/" resolves the logo from the classpath root, not from this package. On
			// a read failure the error is only logged and the frame still opens.
			image = ImageIO
					.read(getClass().getResource("/" + Constants.LOGO_IMG_NAME));
		} catch (IOException e) {
			log.error(e);
		}
		setIconImage(image);

		// Dimensioni del frame principale
		int frame_dimension_width = 360;
		int frame_dimension_heigth = 200;
		// Minimum, preferred and maximum sizes are equal and resizing is off, so the frame is
		// always 360x200.
		setBounds(200, 200, frame_dimension_width, frame_dimension_heigth);
		setMinimumSize(new Dimension(frame_dimension_width,
				frame_dimension_heigth));
		setPreferredSize(new Dimension(frame_dimension_width,
				frame_dimension_heigth));
		setMaximumSize(new Dimension(frame_dimension_width,
				frame_dimension_heigth));
		setResizable(false);

		// Imposta il menu
		StringBuffer menuStrBuffer = new StringBuffer();
		menuStrBuffer.append("Scegliere tra le seguenti tre opzioni:");
		menuStrBuffer.append("\n1) Nuovo Bilancio");
		menuStrBuffer.append("\n2) Import xbrl");
		menuStrBuffer.append("\n3) Carica excel");
		menuStrBuffer.append("\n");
		menuStrBuffer.append("\nAl termine cliccare su \"Genera xbrl\"");

		// Prepara il layout del frame
		// Area di testo
		JTextArea areaDiTesto = new JTextArea(menuStrBuffer.toString());
		areaDiTesto.setEditable(false);
		areaDiTesto.setBackground(new Color(198, 226, 255));
		areaDiTesto.setFont(new Font("SansSerif", Font.PLAIN, 12));
		// Dimensioni dell'area di testo
		int menu_size_width = 220;
		int menu_size_heigth = 150;
		// The text area is fixed at 220x150.
		areaDiTesto.setMinimumSize(new Dimension(menu_size_width,
				menu_size_heigth));
		areaDiTesto.setPreferredSize(new Dimension(menu_size_width,
				menu_size_heigth));
		areaDiTesto.setMaximumSize(new Dimension(menu_size_width,
				menu_size_heigth));

		// PREPARAZIONE DEL BOTTONE
		int button_minimum_size_width = 120;
		// All four buttons share the same fixed size of 120x20.
		int button_minimum_size_heigth = 20;
		bottone___nuovo_bilancio.setBackground(new Color(255, 255, 255));
		bottone___nuovo_bilancio.setMinimumSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio.setPreferredSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio.setMaximumSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));

		bottone___import_xbrl.setBackground(new Color(255, 255, 255));
		bottone___import_xbrl.setMinimumSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));
		bottone___import_xbrl.setPreferredSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));
		bottone___import_xbrl.setMaximumSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));

		bottone___load_excel.setBackground(new Color(255, 255, 255));
		bottone___load_excel.setMinimumSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));
		bottone___load_excel.setPreferredSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));
		bottone___load_excel.setMaximumSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));

		bottone___genera_xbrl.setBackground(new Color(255, 255, 255));
		bottone___genera_xbrl.setMinimumSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));
		bottone___genera_xbrl.setPreferredSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));
		bottone___genera_xbrl.setMaximumSize(new Dimension(
				button_minimum_size_width, button_minimum_size_heigth));

		// Creo la griglia e il limite
		// La griglia finale
		GridBagLayout grigliaAvanzata = new GridBagLayout();
		GridBagConstraints limite = new GridBagConstraints();

		// Il pannello del frame principale
		JPanel pannello = new JPanel();

		// Colore di sfondo del pannello
		pannello.setBackground(new Color(21, 68, 172));

		// Dimensioni del pannello
		pannello.setMinimumSize(new Dimension(frame_dimension_width - 20,
				frame_dimension_heigth - 20));
		// The panel is 20 smaller than the frame each way: 340x180.
		pannello.setPreferredSize(new Dimension(frame_dimension_width - 20,
				frame_dimension_heigth - 20));
		pannello.setMaximumSize(new Dimension(frame_dimension_width - 20,
				frame_dimension_heigth - 20));

		// 3) Setto la griglia come layout del pannello
		pannello.setLayout(grigliaAvanzata);

		// 4) Aggiungo la "Area di Testo"
		impostaLimite(limite, 0, 0, 1, 4, 0, 0);
		limite.fill = GridBagConstraints.NONE;
		// WEST, NORTH, EAST, SOUTH sono le partizioni per le quali mettere
		// l'elemento allineato
		limite.anchor = GridBagConstraints.NORTH;
		// Aggiungo l'area di testo con il menu
		grigliaAvanzata.setConstraints(areaDiTesto, limite);
		pannello.add(areaDiTesto);

		// 5) Aggiungo il primo bottone
		impostaLimite(limite, 1, 0, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		// WEST, NORTH, EAST, SOUTH sono le partizioni per le quali mettere
		// l'elemento allineato
		limite.anchor = GridBagConstraints.NORTH;
		// Aggiungo il bottone
		grigliaAvanzata.setConstraints(bottone___nuovo_bilancio, limite);
		pannello.add(bottone___nuovo_bilancio);

		// 6) Aggiungo il secondo bottone
		impostaLimite(limite, 1, 1, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		// WEST, NORTH, EAST, SOUTH sono le partizioni per le quali mettere
		// l'elemento allineato
		limite.anchor = GridBagConstraints.NORTH;
		// Aggiungo il bottone
		grigliaAvanzata.setConstraints(bottone___import_xbrl, limite);
		pannello.add(bottone___import_xbrl);

		// 7) Aggiungo il terzo bottone
		impostaLimite(limite, 1, 2, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		// WEST, NORTH, EAST, SOUTH sono le partizioni per le quali mettere
		// l'elemento allineato
		limite.anchor = GridBagConstraints.NORTH;
		// Aggiungo il bottone
		grigliaAvanzata.setConstraints(bottone___load_excel, limite);
		pannello.add(bottone___load_excel);

		// 8) Aggiungo l'ultimo bottone
		impostaLimite(limite, 1, 3, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		// WEST, NORTH, EAST, SOUTH sono le partizioni per le quali mettere
		// l'elemento allineato
		limite.anchor = GridBagConstraints.NORTH;
		// Aggiungo il bottone, disabilitato finche' non e' pronta un'istanza
		grigliaAvanzata.setConstraints(bottone___genera_xbrl, limite);
		bottone___genera_xbrl.setEnabled(false);
		pannello.add(bottone___genera_xbrl);

		// ACTION LISTENER dei bottoni
		// E' quelli che mi permette di agganciare il click sul bottone ad un
		// evento
		bottone___nuovo_bilancio.addActionListener(this);
		bottone___import_xbrl.addActionListener(this);
		bottone___load_excel.addActionListener(this);
		bottone___genera_xbrl.addActionListener(this);

		// 9) Setto il pannello principale come il CONTENUTO del frame
		setContentPane(pannello);

		// 10) Rendo "visibile" il frame!
		setVisible(true);
	}

	/**
	 * Sets only position, span and weights. fill and anchor are left as they were, so callers set
	 * them after each call. Every call passes weights of 0, so no extra space is handed out and
	 * the grid stays centred in the panel.
	 */
	void impostaLimite(GridBagConstraints gbc, int gx, int gy, int gw, int gh,
			int wx, int wy) {
		gbc.gridx = gx;
		gbc.gridy = gy;
		gbc.gridwidth = gw;
		gbc.gridheight = gh;
		gbc.weightx = wx;
		gbc.weighty = wy;
	}

	/**
	 * Dispatch compares the event source by reference against the four button fields, which all
	 * register this frame as their listener.
	 */
	public void actionPerformed(ActionEvent e) {

		// Il comando e' l'oggetto del bottone premuto
		Object src = e.getSource();

		// Possiamo lanciare i metodi adatti per ogni bottone...
		if (src == bottone___nuovo_bilancio) {

			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: NUOVO BILANCIO");
			}

			// If the call returns false, no button changes state, so the user can retry or choose
			// another option.
			boolean retVal = xbrlGenerator.getNewXBRLInstance();

			if (retVal) {
				bottone___genera_xbrl.setEnabled(true);
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}

		} else if (src == bottone___import_xbrl) {

			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: IMPORT XBRL");
			}

			boolean retVal = xbrlGenerator.getImportXBRLInstance();

			if (retVal) {
				bottone___genera_xbrl.setEnabled(true);
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}

		} else if (src == bottone___load_excel) {

			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: LOAD EXCEL");
			}

			boolean retVal = xbrlGenerator.getPreCompXBRLInstance();

			if (retVal) {
				bottone___genera_xbrl.setEnabled(true);
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}

		} else if (src == bottone___genera_xbrl) {

			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: GENERA XBRL");
			}

			// The button stays enabled afterwards, so the same instance can be exported again. The
			// returned string is only logged.
			String fileXLS = xbrlGenerator.exportXBRLInstance();
			if (log.isInfoEnabled()) {
				log.info("xbrl generato dal file " + fileXLS);
			}

		}
	}
}
