/*
 * Stand-in del sito dei servizi telematici dell'Agenzia delle Entrate (Entratel / Fisconline),
 * che da qui non si raggiunge : serve solo le pagine che i programmi e weblogin.html usano
 * (login, scelta del delegante, pincode, logout, ricerca e scarico delle ricevute).
 * Non e' il sito dell'Agenzia. Avvio : java stubs/SitoAgenzia.java PORTA
 * Utenti in stubs/utenti.txt, ricevute in stubs/ricevute.txt : lo stato delle ricevute resta in memoria.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SitoAgenzia {

    public static void main(String[] args) throws Exception {
        for (String[] u : leggi("stubs/utenti.txt")) {
            utenti.put(u[0], u);
        }
        ricevute = leggi("stubs/ricevute.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", SitoAgenzia::gestisci);
        server.start();
        System.out.println("Sito in ascolto sulla porta " + args[0]);
    }

    // le righe del file, campi separati da spazi, senza commenti
    private static List<String[]> leggi(String file) throws IOException {
        List<String[]> righe = new ArrayList<>();
        for (String riga : Files.readAllLines(Paths.get(file))) {
            if (!riga.isBlank() && !riga.startsWith("#")) {
                righe.add(riga.trim().split("\\s+"));
            }
        }
        return righe;
    }

    private static synchronized void gestisci(HttpExchange ex) throws IOException {
        Map<String, String> par = parametri(ex.getRequestURI().getRawQuery());
        par.putAll(parametri(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path  = ex.getRequestURI().getPath();
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String[] sessione = cookie == null ? null : sessioni.get(cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
        if (path.equals("/Servizi/j_security_check")) {
            String[] u = utenti.get(par.get("j_username"));
            if (u == null || !u[1].equals(par.get("j_password"))) {
                rispondi(ex, 403, "text/html", null, pagina("Accesso negato : credenziali non valide"));
                return;
            }
            String id = UUID.randomUUID().toString();
            sessioni.put(id, new String[] {u[0], u[0]});
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
            rispondi(ex, 200, "text/html", null, pagina("Benvenuto " + u[0]));
            return;
        }
        if (sessione == null) {
            rispondi(ex, 403, "text/html", null, pagina("Accesso negato : sessione non valida"));
            return;
        }
        String[] u = utenti.get(sessione[0]);
        String pin = par.get("pincode");
        switch (path) {
        case "/Servizi":
            rispondi(ex, 200, "text/html", null, pagina("Utente " + sessione[0] + " - profilo " + sessione[1]));
            return;
        case "/Servizi/Utente/SceltaProfilo/AssociazioneProfilo1.do":
            if (!Arrays.asList(u[3].split(",")).contains(par.get("sceltaDelegante"))) {
                break;
            }
            sessione[1] = par.get("sceltaDelegante");
            rispondi(ex, 200, "text/html", null, pagina("Profilo scelto : " + sessione[1]));
            return;
        case "/Servizi/Catasto/VerificaPincode.do":
            if (!u[2].equals(pin)) {
                break;
            }
            rispondi(ex, 200, "text/html", null, pagina("Pincode valido"));
            return;
        case "/Servizi/Utente/Logout.do":
            sessioni.values().remove(sessione);
            rispondi(ex, 200, "text/html", null, pagina("Sessione terminata"));
            return;
        case "/Servizi/Ricevute/RicercaRicevute.do":
            if (pin != null && !u[2].equals(pin)) {
                break;
            }
            rispondi(ex, 200, "text/html", null, pagina(ricerca(sessione[1], par)));
            return;
        default:
            String[] r = ricevuta(sessione[1], par.get("id"));
            if (r == null || !path.startsWith("/Servizi/Ricevute/")) {
                break;
            }
            String testo = "Ricevuta " + r[4] + " protocollo " + r[1] + " file " + r[2] + " del " + r[3];
            if (path.equals("/Servizi/Ricevute/Allegato.do")) {
                rispondi(ex, 200, "text/html", r[1] + "_allegato.html", pagina("Allegato della " + testo));
                return;
            }
            if (r[5].equals("0")) {
                r[5] = "1";
            }
            if (path.equals("/Servizi/Ricevute/RicevutaPdf.do")) {
                rispondi(ex, 200, "application/pdf", null, pdf(testo));
            } else {
                rispondi(ex, 200, "text/html", r[1] + "_" + r[4] + ".html", pagina(testo));
            }
            return;
        }
        rispondi(ex, 403, "text/html", null, pagina("Accesso negato"));
    }

    // le ricevute del titolare per protocollo o per intervallo di date, ognuna in un vettore
    private static String ricerca(String titolare, Map<String, String> par) {
        String protocollo = par.getOrDefault("protocollo", "");
        String da = par.get("annoi") + par.get("mesei") + par.get("giori");
        String a  = par.get("annof") + par.get("mesef") + par.get("giorf");
        String tipo = par.containsKey("pincode") ? "RicevutaPdf" : "Ricevuta";
        StringBuilder sb = new StringBuilder("<script>\nvar vettori = new Array();\n");
        int n = 0;
        for (int i = 0; i < ricevute.size(); i++) {
            String[] r = ricevute.get(i);
            if (r[0].equals(titolare) && (protocollo.equals("") ? r[3].compareTo(da) >= 0 && r[3].compareTo(a) <= 0
                                                                : r[1].equals(protocollo))) {
                sb.append("vettori[" + n++ + "] = new Array(\"/Servizi/Ricevute/" + tipo + ".do?id=" + i + "\", \"" + r[5]
                          + "\", \"" + r[1] + "\", \"" + r[2] + "\", \"" + r[3] + "\", \"" + r[4]
                          + "\", \"/Servizi/Ricevute/Allegato.do?id=" + i + "\");\n");
            }
        }
        return sb.append("</script>\nRicevute trovate : " + n).toString();
    }

    // la ricevuta chiesta, se del titolare
    private static String[] ricevuta(String titolare, String id) {
        try {
            String[] r = ricevute.get(Integer.parseInt(id));
            return r[0].equals(titolare) ? r : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> parametri(String testo) {
        Map<String, String> par = new HashMap<>();
        if (testo != null && !testo.isEmpty()) {
            for (String coppia : testo.split("&")) {
                String[] kv = coppia.split("=", 2);
                par.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return par;
    }

    private static byte[] pagina(String testo) {
        return ("<html><body>\n" + testo + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
    }

    // un pdf di una pagina con il testo
    private static byte[] pdf(String testo) {
        String flusso = "BT /F1 12 Tf 50 780 Td (" + testo + ") Tj ET";
        String[] oggetti = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length " + flusso.length() + " >>\nstream\n" + flusso + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb   = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < oggetti.length; i++) {
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(oggetti[i]).append("\nendobj\n");
        }
        int inizio = sb.length();
        sb.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(inizio).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void rispondi(HttpExchange ex, int stato, String tipo, String nomefile, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        if (nomefile != null) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + nomefile + "\"");
        }
        ex.sendResponseHeaders(stato, corpo.length);
        ex.getResponseBody().write(corpo);
        ex.close();
    }

    private static Map<String, String[]> utenti = new HashMap<>();
    private static Map<String, String[]> sessioni = new ConcurrentHashMap<>();
    private static List<String[]> ricevute;
} // end of class SitoAgenzia
