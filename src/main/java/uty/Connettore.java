/*
 * Keeps one HTTP session with the telematic services site. The client built in the constructor
 * keeps the cookies set at login, so autentica, verificapincodecatasto, the receipt requests and
 * logoutcatasto all run in that session, and spegni closes the client last. Every request goes
 * through esegui, which stores the latest response's body, MIME type and Content-Disposition
 * filename. recuperavettori, scrivifile and elaboraricevutapdf then read those stored values.
 * Failures in session steps and file writes go to fallito, which sets fatal and writes the esito
 * line, while generapost and generaget throw on any status other than 200.
 */
package uty;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Connettore {

    /**
     * Connessione al sito dei servizi telematici : mantiene i cookie della sessione
     * @param classe
     *            la classe del programma
     * @param rc
     *            la riga di comando
     * @param vi
     *            la finestra video dei messaggi
     */
    public Connettore(Class classe, RigaComando rc, Video vi) {
        this.classe = classe;
        this.rc     = rc;
        this.vi     = vi;
        HttpClientBuilder hb = HttpClientBuilder.create();
        // An empty proxy option means a direct connection; otherwise the value, such as
        // host:porta, becomes the client's proxy.
        if (!rc.proxy.equals("")) {
            hb.setProxy(HttpHost.create(rc.proxy));
        }
        client  = hb.build();
        // Built once from urlbase here, so changing urlbase later does not change ricpage.
        ricpage = urlbase + "/Servizi/Ricevute/RicercaRicevute.do";
    }

    // login ed eventuale scelta del profilo delegante
    public void autentica() {
        // Credentials go as a POST form, and any status other than 200 records code 04 through
        // passo.
        passo(urlbase + "/Servizi/j_security_check", Arrays.asList(new NameValuePair[] {
              new BasicNameValuePair("j_username", rc.user), new BasicNameValuePair("j_password", rc.password)}),
              TsException.eErrori.LOGIN);
        // Skipped once login has failed, because fallito has already set fatal, and skipped when
        // no delegante was given.
        if (!fatal && !rc.delegante.equals("")) {
            // The delegante is URL-encoded because it travels in the query string of a GET.
            passo(urlbase + "/Servizi/Utente/SceltaProfilo/AssociazioneProfilo1.do?sceltaDelegante=" + URLEncoder.encode(rc.delegante, StandardCharsets.UTF_8),
                  null, TsException.eErrori.DELEGANTE);
        }
    }

    // verifica del pincode per i servizi del catasto
    public void verificapincodecatasto() {
        passo(urlbase + "/Servizi/Catasto/VerificaPincode.do",
              Arrays.asList(new NameValuePair[] {new BasicNameValuePair("pincode", rc.pincode)}),
              TsException.eErrori.PINCODE);
    }

    /**
     * A failed logout is only logged: it neither sets fatal nor writes esito.
     */
    public void logoutcatasto() {
        try {
            generaget(urlbase + "/Servizi/Utente/Logout.do");
        } catch (IOException io) {
            vi.videolog(io.getMessage());
        }
    }

    public void spegni() {
        try {
            client.close();
        } catch (IOException io) {
            vi.videolog(io.getMessage());
        }
    }

    /**
     * Unlike passo, a status other than 200 is thrown to the caller instead of being recorded
     * through fallito.
     */
    public void generapost(String url, List<NameValuePair> nvps) throws IOException {
        controlla(esegui(post(url, nvps)), url);
    }

    public void generaget(String url) throws IOException {
        controlla(esegui(new HttpGet(url)), url);
    }

    /**
     * Le ricevute della pagina ricevuta per ultima, una mappa per vettore
     * @return null se la pagina non ne elenca
     */
    public ArrayList recuperavettori() {
        ArrayList vettori = new ArrayList();
        // Reads the body of the last response with the platform charset, so it must follow the
        // request for the receipt page.
        Matcher m = VETTORE.matcher(new String(corpo));
        while (m.find()) {
            List<String> campi = new ArrayList<String>();
            Matcher c = CAMPO.matcher(m.group(1));
            while (c.find()) {
                campi.add(c.group(1));
            }
            Map e = new TreeMap();
            // Each array needs at least seven quoted strings, taken in CAMPI order, otherwise get
            // throws IndexOutOfBoundsException.
            for (int k = 0; k < CAMPI.length; k++) {
                e.put(CAMPI[k], campi.get(k));
            }
            // For example, protocollo 26011512000000001, nomefile F24_GENNAIO.ccf, data 20260115
            // and tipodoc RIC give the protocol, the file name padded to 36, the date, then RIC.
            // Longer values are not cut.
            e.put("record", String.format("%-17s%-36s%-8s%s", e.get("protocollo"), e.get("nomefile"),
                                          e.get("data"), e.get("tipodoc")));
            vettori.add(e);
        }
        // Callers get null, not an empty list, when the page has no arrays.
        return vettori.isEmpty() ? null : vettori;
    }

    public void scrivifile(String nomefile) {
        scrivi(nomefile, corpo);
    }

    // scrive la ricevuta se la risposta e' un pdf : 1 scritta, 0 no
    public int elaboraricevutapdf(String nomefile) {
        // tipo comes from the latest response. The 1 or 0 lets callers count the receipts written.
        if (!"application/pdf".equals(tipo)) {
            vi.videolog("Ricevuta non in formato pdf (" + tipo + ") : " + nomefile);
            return 0;
        }
        scrivifile(nomefile);
        return 1;
    }

    // i record del controllo, uno per riga
    public void scriviuscitacontrollo(Map univoco) {
        StringBuilder uscita = new StringBuilder();
        // Lines follow the iteration order of the map passed in, each ending with CRLF.
        for (Object record : univoco.values()) {
            uscita.append(record).append("\r\n");
        }
        scrivi(rc.acbl, uscita.toString().getBytes());
    }

    private void scrivi(String nomefile, byte[] dati) {
        try {
            // A write failure goes to fallito instead of being thrown.
            Files.write(Paths.get(nomefile), dati);
        } catch (IOException io) {
            fallito(io);
        }
    }

    // un passo della sessione : una risposta diversa da 200 e' il rifiuto
    private void passo(String url, List<NameValuePair> nvps, TsException.eErrori rifiuto) {
        try {
            // With no form fields the step is a GET, otherwise a POST.
            if (esegui(nvps == null ? new HttpGet(url) : post(url, nvps)) != 200) {
                fallito(new TsException(rifiuto));
            }
        } catch (IOException io) {
            fallito(io);
        }
    }

    private HttpPost post(String url, List<NameValuePair> nvps) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        return post;
    }

    // esegue la richiesta e tiene la risposta
    private int esegui(HttpUriRequest richiesta) throws IOException {
        if (rc.debug) {
            vi.videolog(richiesta.getRequestLine().toString());
        }
        // try-with-resources closes the response, so body and headers must be read inside this
        // block.
        try (CloseableHttpResponse risposta = client.execute(richiesta)) {
            int stato = risposta.getStatusLine().getStatusCode();
            if (rc.debug) {
                vi.videolog("Risposta : " + stato);
            }
            // A response with no entity leaves an empty body rather than the previous one.
            corpo = risposta.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(risposta.getEntity());
            ContentType ct = ContentType.get(risposta.getEntity());
            tipo = ct == null ? null : ct.getMimeType();
            Header cd = risposta.getFirstHeader("Content-Disposition");
            HeaderElement[] elementi = cd == null ? new HeaderElement[0] : cd.getElements();
            // Only the filename parameter of the header's first element is used. Without the
            // header cdfn becomes null.
            NameValuePair fn = elementi.length > 0 ? elementi[0].getParameterByName("filename") : null;
            cdfn = fn == null ? null : fn.getValue();
            if (rc.html) {
                // With the HTML option every response is saved as pagina1.html, pagina2.html and
                // so on in dirtemp.
                Files.write(Paths.get(rc.dirtemp + File.separator + "pagina" + (++pagine) + ".html"), corpo);
            }
            return stato;
        }
    }

    private void controlla(int stato, String url) throws IOException {
        if (stato != 200) {
            throw new IOException("Risposta " + stato + " da " + url);
        }
    }

    // errore : esito scritto e mostrato, il programma esce
    private void fallito(Throwable t) {
        // Callers check fatal to stop further steps; nothing shown here resets it.
        fatal = true;
        new Gerrori(t, classe).scrivierrore(rc.esito);
        vi.videolog(t.getMessage());
    }

    public boolean fatal;
    /**
     * The system property urlbase overrides the site address, as the tests do with -Durlbase.
     */
    public String urlbase = System.getProperty("urlbase", "https://telematici.agenziaentrate.gov.it");
    public String ricpage;
    public String cdfn;
    /**
     * Requires a quote right after the parenthesis, so an empty new Array() does not match. The
     * greedy group runs to the last closing parenthesis on the line.
     */
    private static final Pattern VETTORE = Pattern.compile("new Array\\((\".*)\\)");
    private static final Pattern CAMPO   = Pattern.compile("\"([^\"]*)\"");
    private static final String[] CAMPI = {"url", "scaricata", "protocollo", "nomefile", "data", "tipodoc", "urlallegato"};
    private Class classe;
    private RigaComando rc;
    private Video vi;
    private CloseableHttpClient client;
    /**
     * Starts empty so that reading before any request finds no arrays.
     */
    private byte[] corpo = new byte[0];
    private String tipo;
    private int pagine;
} // end of class Connettore
