/*
 * Runs weblogin1 without starting any site and checks the login page it writes: the form target,
 * the encoded password, the delegante link and the file permissions. It also checks that the page
 * is opened through the firefox found first on PATH, here a shell script that records its
 * arguments.
 */
package ZenvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uty.Lancio;

public class weblogin1Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // la pagina con login e scelta del delegante, aperta nel browser (qui uno script che registra)
    @Test
    public void paginalogin() throws Exception {
        File dir      = tmp.newFolder("dir");
        File browser  = tmp.newFolder("bin");
        File aperto   = new File(tmp.getRoot(), "aperto");
        File firefox  = new File(browser, "firefox");
        // The script writes to a .tmp file and then renames it, so the polling loop sees aperto
        // only once the whole line is in it.
        Files.write(firefox.toPath(), ("#!/bin/sh\necho \"$@\" > " + aperto + ".tmp && mv " + aperto + ".tmp " + aperto + "\n").getBytes());
        firefox.setExecutable(true);
        // The password holds &, #, +, % and a double quote, so that each one's encoding in the
        // page is checked.
        ProcessBuilder pb = Lancio.programma(dir, weblogin1.class, "RSSMRA80A01H501U", "Pa&ss#w+rd%\"1", dir.getPath(), "DELEGANTE=01234567890");
        pb.environment().put("PATH", browser + File.pathSeparator + System.getenv("PATH"));
        assertEquals(0, Lancio.lancia(pb));
        String pagina = new String(Files.readAllBytes(new File(dir, "weblogin.html").toPath()));
        String urlbase = "http://localhost:" + Lancio.porta + "/Servizi";
        // login in POST, password codificata e pagina leggibile solo dal proprietario
        assertTrue(pagina.contains("modulo.action = \"" + urlbase + "/j_security_check\";"));
        // For example, & becomes %26, # becomes %23, + becomes %2B, % becomes %25 and the quote
        // becomes %22.
        assertTrue(pagina.contains("modulo.j_password.value = decodeURIComponent(\"Pa%26ss%23w%2Brd%25%221\");"));
        assertFalse(pagina.contains("j_password="));
        assertFalse(Files.getPosixFilePermissions(new File(dir, "weblogin.html").toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertTrue(pagina.contains(urlbase + "/Utente/SceltaProfilo/AssociazioneProfilo1.do?sceltaDelegante=01234567890\""));
        assertTrue(pagina.contains("var fatto  = 0;"));
        // Waits up to 50 times 100 ms, five seconds in all, because the browser script may still
        // be running after the program exits.
        for (int k = 0; k < 50 && !aperto.exists(); k++) {
            Thread.sleep(100);
        }
        assertEquals("file:" + dir + File.separator + "weblogin.html", new String(Files.readAllBytes(aperto.toPath())).trim());
    }
} // end of class weblogin1Test
