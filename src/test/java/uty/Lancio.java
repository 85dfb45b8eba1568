package uty;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Per i test : lancia lo stand-in del sito e i programmi come processi java,
 * come li lancia il programma batch chiamante
 */
public class Lancio {

    // avvia lo stand-in del sito su una porta libera
    public static Process avviasito() throws Exception {
        // Port 0 lets the system pick a free port. The socket is then closed so the site can bind
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            porta = s.getLocalPort();
        }
        Process sito = new ProcessBuilder(JAVA, "stubs/SitoAgenzia.java", "" + porta).redirectErrorStream(true).start();
        // This blocks until the site prints its first line, so no test connects before the site
        // listens. Errors are merged into the output, so a startup failure also ends the wait.
        new BufferedReader(new InputStreamReader(sito.getInputStream())).readLine();
        return sito;
    }

    // il comando che lancia il programma nel direttorio dir
    public static ProcessBuilder programma(File dir, Class classe, String... args) {
        List<String> comando = new ArrayList<String>(Arrays.asList(JAVA, "-cp",
                new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*",
                "-Durlbase=http://localhost:" + porta, classe.getName()));
        comando.addAll(Arrays.asList(args));
        return new ProcessBuilder(comando).directory(dir).inheritIO();
    }

    // esegue il comando e ne rende il codice di uscita
    public static int lancia(ProcessBuilder pb) throws Exception {
        Process p = pb.start();
        // A program still running after 60 seconds is killed, so the test fails instead of
        // hanging.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("Programma bloccato : " + pb.command());
        }
        return p.exitValue();
    }

    public static int lancia(File dir, Class classe, String... args) throws Exception {
        return lancia(programma(dir, classe, args));
    }

    // lancia il programma con USER PASSWORD DIR e le opzioni
    public static int lancia(Class classe, String user, String password, File dir, String... opzioni) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(user, password, dir.getPath()));
        args.addAll(Arrays.asList(opzioni));
        // This runs in the current directory, but the outcome file still lands in dir because dir
        // is passed as DIR.
        return lancia(new File("."), classe, args.toArray(new String[0]));
    }

    public static String esito(File dir) throws Exception {
        // trim drops the CRLF that ends the outcome line.
        return new String(Files.readAllBytes(new File(dir, "esito").toPath())).trim();
    }

    public static int porta;
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
} // end of class Lancio
