/*
 * Checks that a bad command line exits with 1 and writes code 01 to esito in the working
 * directory, here the temporary folder. It tries once with two arguments and once with a directory
 * that does not exist.
 */
package uty;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import TsAt08.Chkpwd;

public class RigaComandoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // riga rifiutata : esito 01 nel direttorio corrente ed uscita 1
    @Test
    public void rigaerrata() throws Exception {
        File dir = tmp.getRoot();
        assertEquals(1, Lancio.lancia(dir, Chkpwd.class, "UTENTE", "PASSWORD"));
        assertEquals("01|Errore parametri riga di comando", Lancio.esito(dir));
        // Removes the first esito so that the second check cannot pass on the old file.
        new File(dir, "esito").delete();
        assertEquals(1, Lancio.lancia(dir, Chkpwd.class, "UTENTE", "PASSWORD", new File(dir, "manca").getPath()));
        assertEquals("01|Errore parametri riga di comando", Lancio.esito(dir));
    }
} // end of class RigaComandoTest
