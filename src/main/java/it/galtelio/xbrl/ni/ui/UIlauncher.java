package it.galtelio.xbrl.ni.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Per far partire questo main posso passare come parametro scegliere quale
 * e' il file di log4j da usare (@see UIlauncher.main())
 */
public class UIlauncher {

	// Log4j log
	private static Logger log = Logger.getLogger(UIlauncher.class);

	// Directory e file di property e di applicazione
	private static File homeApplication = new File(
			System.getProperty("user.home") + System.getProperty("file.separator")
					+ "XBRL_tool_NI");
	/**
	 * The files resolve to user.home/XBRL_tool_NI/userConfig.properties and
	 * user.home/XBRL_tool_NI/lock.
	 */
	private static File userConfig = new File(homeApplication.getPath()
			+ System.getProperty("file.separator") + "userConfig.properties");
	private static File controlFile = new File(homeApplication.getPath()
			+ System.getProperty("file.separator") + "lock");

	// Il lock resta referenziato finche' l'applicazione e' in esecuzione:
	// altrimenti il garbage collector chiude il file e lo rilascia
	private static FileLock fileLock = null;

	/**
	 * Creates the application directory and an empty properties file if they are missing. mkdir
	 * creates only the last level and its result is ignored. A failure to create the file is
	 * logged and startup goes on.
	 */
	private static void loadHomeApplication() {

		if (log.isDebugEnabled()) {
			log.debug("homeApplication: " + homeApplication.getAbsolutePath());
		}

		if (!homeApplication.exists()) {
			if (log.isDebugEnabled()) {
				log.debug("homeApplication non esiste, la creo!");
			}
			homeApplication.mkdir();
		}

		if (log.isDebugEnabled()) {
			log.debug("userConfig: " + userConfig.getAbsolutePath());
		}

		if (!userConfig.exists()) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("userConfig non esiste, lo creo!");
				}
				userConfig.createNewFile();
			} catch (IOException e) {
				log.error("Impossibile creare il file userConfig.properties!");
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("controlFile: " + controlFile.getAbsolutePath());
		}
	}

	/**
	 * Returns true only when another process already holds the lock. If the file cannot be opened
	 * or tryLock throws, it returns false and the application starts anyway. Mode "rw" creates the
	 * file, which requires homeApplication to exist first.
	 */
	private static boolean lockControlFile() {
		
		boolean applicationIsAlreadyRunning = false; 
		
		RandomAccessFile file = null;

		try {
			if (log.isDebugEnabled()) {
				log.debug("controlFile: " + controlFile.getAbsolutePath());
			}

			file = new RandomAccessFile(controlFile, "rw");
			
			try {
				if (log.isDebugEnabled()) {
					log.debug("creating fileLock...");
				}
				
				fileLock = file.getChannel().tryLock();

				// Il lock non viene rilasciato: resta attivo finche'
				// l'applicazione e' in esecuzione
				
				if (fileLock == null) {
					if (log.isDebugEnabled()) {
						log.debug("application is still running");
					}
					applicationIsAlreadyRunning = true;
				}
			} catch (IOException e) {
				log.error(e);
			}
		} catch (FileNotFoundException e) {
			log.error("Attenzione! Il file di lock non esiste! Impossibile bloccare la risorsa.");
		}
		
		return applicationIsAlreadyRunning;
	}

	/**
	 * args[0] must be the path of the log4j properties file; with no argument this throws before
	 * any setup.
	 */
	public static void main(String[] args) {

		// Carico il file di configurazione per il logging!
		PropertyConfigurator.configure(args[0]);

        // Directory di applicazione e fine del loading
        loadHomeApplication();
		
		try {
			// The look and feel is set before any component is created so the frame uses it.
			// Failures are only logged, keeping the default.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			log.error(e);
		} catch (InstantiationException e) {
			log.error(e);
		} catch (IllegalAccessException e) {
			log.error(e);
		} catch (UnsupportedLookAndFeelException e) {
			log.error(e);
		}
		
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				
				if (!lockControlFile()) {
					new FramePrincipale();
				} else {
					
					JOptionPane.showMessageDialog(new JFrame(), "Esiste gi\u00e0 un'altra istanza dell'applicazione aperta!", "Attenzione", JOptionPane.WARNING_MESSAGE);
					
					// Exits with status 0 even when startup is refused.
					System.exit(0);
				}
			}
		});
	}
}
