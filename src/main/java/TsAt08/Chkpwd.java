/*
 * Checks a user's credentials from the command line. It parses the arguments into a RigaComando
 * and opens a Video progress window. It then drives one Connettore through autentica,
 * verificapincodecatasto, logoutcatasto and spegni, in that order, and exits with -1 if the
 * connector's fatal flag is set after either of the first two calls. On success it writes the
 * "00|Operazione Completata" outcome to rc.esito and exits 0.
 */
package TsAt08;

import uty.Connettore;
import uty.Gerrori;
import uty.RigaComando;
import uty.Video;

public class Chkpwd {

    /**
     * Modulo di verifica credenziali
     *
     * @param args
     *            the command line arguments
     */
    public static void main(String[] args) {
        String utilizzo    = "Utilizzo : " + classe.getCanonicalName()
                + " USER PASSWORD DIR <DELEGANTE=XXXXXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>";
        RigaComando rc     = new RigaComando(args, false, classe, utilizzo);
        vi                 = new Video(rc); // finestra video dei messaggi
        vi.setVisible(true);
        // parte lanciato il connettore
        Connettore co      = new Connettore(classe, rc, vi);
        // autenticazione
        vi.settalabel("Autenticazione");
        // The three avanza calls pass 50, 25 and 25, which sum to 100 over the run.
        vi.avanza(50);
        co.autentica();
        if (co.fatal) {
            System.exit(-1);
        }
        vi.avanza(25);
        // controllo pincode
        co.verificapincodecatasto();
        if (co.fatal) {
            System.exit(-1);
        }
        co.logoutcatasto();
        co.spegni();
        vi.avanza(25);
        err = new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);
    }
    private static Gerrori err;
    /**
     * This initialiser creates an instance only to get the Class object, which is passed to
     * RigaComando and Connettore and used in the usage text.
     */
    private static Class classe = new Chkpwd().getClass();
    private static Video vi;
} // end of class Chkpwd
