/*
 * Runs ControlloInvio as a separate process over a dacbl file written in the temporary folder. It
 * checks the exit code, the esito line, the downloaded files and the acbl output. The site is
 * restarted before each test because it keeps in memory which receipts were downloaded.
 */
package ZenvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uty.Lancio;

public class ControlloInvioTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void avvia() throws Exception {
        sito = Lancio.avviasito();
    }

    @After
    public void ferma() {
        sito.destroy();
    }

    // per protocollo e per date su due mesi, le non scaricate : poi non c'e' altro
    @Test
    public void ricevute() throws Exception {
        // One record asks by protocol number, the other by the dates 20260116 to 20260228, each
        // with N.
        input(record("26011512000000001", "", "", "", "N"), record("", "", "20260116", "20260228", "N"));
        assertEquals(0, controllo());
        assertEquals("00|Operazione Completata", Lancio.esito(tmp.getRoot()));
        for (String nome : new String[] {"26011512000000001_RIC.html", "26011512000000001_allegato.html",
                                         "26020512000000003_RIC.html", "26020512000000003_allegato.html"}) {
            assertTrue(nome, new File(tmp.getRoot(), nome).exists());
        }
        assertEquals(Arrays.asList("26011512000000001F24_GENNAIO.ccf                     20260115RIC",
                                   "26020512000000003IVA_FEBBRAIO.ccf                    20260205RIC"), acbl());
        // A second run on the same site finds no receipt left to download, so it exits with 255
        // and code 03.
        assertEquals(255, controllo());
        assertEquals("03|Nessun record trovato per l'uscita", Lancio.esito(tmp.getRoot()));
    }

    // con pincode la ricevuta in pdf; per nomefile il solo record; ricevute del delegante
    @Test
    public void pincode() throws Exception {
        input(record("26011812000000005", "", "", "", "T"), record("", "UNIEMENS_FEB.ccf", "20260201", "20260331", ""));
        assertEquals(0, controllo("PINCODE=1234567890", "DELEGANTE=01234567890"));
        assertEquals("00|Operazione Completata", Lancio.esito(tmp.getRoot()));
        // With a pincode the receipt arrives as a PDF, so the saved file must start with %PDF.
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "RIC_UNIEMENS_GEN.pdf").toPath())).startsWith("%PDF"));
        assertEquals(Arrays.asList("26011812000000005UNIEMENS_GEN.ccf                    20260118RIC",
                                   "26021812000000006UNIEMENS_FEB.ccf                    20260218RIC"), acbl());
    }

    @Test
    public void recordcorti() throws Exception {
        // The only line is shorter than a 70-character record, so no valid record remains: exit
        // 255 and code 02.
        input("26011512000000001 N");
        assertEquals(255, controllo());
        assertEquals("02|Nessun record valido da elaborare", Lancio.esito(tmp.getRoot()));
    }

    private void input(String... records) throws Exception {
        Files.write(new File(tmp.getRoot(), "dacbl").toPath(), Arrays.asList(records));
    }

    private List<String> acbl() throws Exception {
        return Files.readAllLines(new File(tmp.getRoot(), "acbl").toPath());
    }

    private int controllo(String... opzioni) throws Exception {
        return Lancio.lancia(ControlloInvio.class, "RSSMRA80A01H501U", "Entratel1", tmp.getRoot(), opzioni);
    }

    // protocollo 17, nomefile 36, datada 8, dataa 8, cosafaccio 1
    private static String record(String protocollo, String nomefile, String datada, String dataa, String cosafaccio) {
        // The widths 17, 36, 8, 8 and 1 give 70 characters. Longer values are not cut and would
        // shift the later fields.
        return String.format("%-17s%-36s%-8s%-8s%-1s", protocollo, nomefile, datada, dataa, cosafaccio);
    }

    private Process sito;
} // end of class ControlloInvioTest
