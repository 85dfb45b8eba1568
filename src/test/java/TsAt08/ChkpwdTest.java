/*
 * Runs the Chkpwd program as a separate java process against a local site started once for the
 * whole class. It checks both the exit code and the code|message line left in esito in the
 * temporary folder.
 */
package TsAt08;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uty.Lancio;

public class ChkpwdTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void avvia() throws Exception {
        sito = Lancio.avviasito();
    }

    @AfterClass
    public static void ferma() {
        sito.destroy();
    }

    @Test
    public void credenzialivalide() throws Exception {
        // Correct pincode and delegante options both pass, giving exit 0 and the completed line.
        assertEquals(0, chkpwd("Entratel1", "PINCODE=1234567890", "DELEGANTE=01234567890"));
        assertEquals("00|Operazione Completata", Lancio.esito(tmp.getRoot()));
    }

    // password, pincode e delegante rifiutati : ognuno il suo codice
    @Test
    public void rifiuti() throws Exception {
        // Each run overwrites esito, so each check reads only the run before it. A wrong password
        // gives 04, a wrong pincode gives 06 and an unknown delegante gives 05.
        assertNotEquals(0, chkpwd("sbagliata", "PINCODE=1234567890"));
        assertEquals("04|Autenticazione rifiutata", Lancio.esito(tmp.getRoot()));
        assertNotEquals(0, chkpwd("Entratel1", "PINCODE=5555566666"));
        assertEquals("06|Pincode rifiutato", Lancio.esito(tmp.getRoot()));
        assertNotEquals(0, chkpwd("Entratel1", "PINCODE=1234567890", "DELEGANTE=VRDGPP75C03L219Z"));
        assertEquals("05|Profilo delegante rifiutato", Lancio.esito(tmp.getRoot()));
    }

    private int chkpwd(String password, String... opzioni) throws Exception {
        return Lancio.lancia(Chkpwd.class, UTENTE, password, tmp.getRoot(), opzioni);
    }

    private static final String UTENTE = "RSSMRA80A01H501U";
    private static Process sito;
} // end of class ChkpwdTest
