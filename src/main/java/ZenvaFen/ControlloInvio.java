/*
 * Checks submission receipts in batch. popolainput turns each 70-character line of the input file
 * into one or more request maps, and main posts each map to the connector's receipt page and then
 * walks the entries it gets back. Depending on the map's modo and cosafaccio, main downloads
 * receipts, either as HTML with an optional attachment or as a PDF when a pincode is given, and
 * collects each selected entry's record text in a TreeMap keyed by its MD5 hex digest. The parsing
 * state passes through static staging fields that popolainput sets and creamappa copies, and FS is
 * set only by the constructor, which the static classe initialiser runs. A fatal connector state,
 * an I/O error or an empty result ends the process with -1, while success writes the completion
 * outcome and exits 0.
 */
package ZenvaFen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import uty.Connettore;
import uty.Gerrori;
import uty.RigaComando;
import uty.TsException;
import uty.Video;

public class ControlloInvio {
    
    /**
     * Modulo di Controllo Ricevute Invio
     * @param args
     *            the command line arguments
     */
    public static void main(String[] args) {
        String utilizzo    = "Utilizzo : "
                + classe.getCanonicalName()
                + " USERNAME PASSWORD DIRETTORIO <PINCODE=XXXXXX> <DELEGANTE=<XXXXXXXX> <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">";
        RigaComando rc     = new RigaComando(args, true, classe, utilizzo);
        vi                 = new Video(rc); // finestra video dei messaggi
        vi.setVisible(true);
        // parte lanciato il connettore
        Connettore co      = new Connettore(classe, rc, vi);
        // autenticazione
        vi.settalabel("Autenticazione");
        co.autentica();
        if (co.fatal) {
            System.exit(-1);
        }
        // popolo input
        ArrayList input = popolainput(rc.dacbl, vi);
        if(input == null || input.size()==0) {
            err = new Gerrori(new TsException(TsException.eErrori.NOTODO), classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);            
        }
        // Keying by digest keeps identical record text only once, for example when the same line
        // appears twice in the input, and iteration follows digest order, not input order.
        Map univoco = new TreeMap();
        // MD5 algorithm
        MessageDigest digest = null;
        try{
            digest = MessageDigest.getInstance("MD5"); // Use MD5 algorithm
        } catch (Throwable t) {
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);            
            System.exit(-1);            
        }
        vi.settalabel("Controllo Ricevute");
        // Progress share for each input map, in float: with 4 maps each step is 25.0, with 3 it is
        // about 33.33; avanza receives the 1-based index and this share.
        float inc = (float)(100) / input.size();
        for (int i = 0; i < input.size(); i++) {
            List<NameValuePair> nvps = new ArrayList();
            ArrayList davettori = null;
            Map elemento = (TreeMap) input.get(i);
            String datada       = "";
            String dataa        = "";
            String nomefile     = "";
            String cosafaccio   = "";
            // creamappa stores modo as an Integer, so it is read back through toString: 1 selects
            // by protocol, 2 by file name within a date range, 3 by date range and cosafaccio.
            int modo = Integer.parseInt(elemento.get("modo").toString());
            cosafaccio = elemento.get("cosafaccio").toString();
            // costruisce le post
            switch(modo) {
            case 1 :
                // verifica
                nvps.add(new BasicNameValuePair("protocollo", elemento.get("protocollo").toString().trim()));
                break;
            case 2 :
            case 3 :
                // elenco
                datada      = elemento.get("datada").toString().trim();
                dataa       = elemento.get("dataa").toString().trim();
                nvps.add(new BasicNameValuePair("giori",        datada.substring(6, 8)));
                nvps.add(new BasicNameValuePair("mesei",        datada.substring(4, 6)));
                nvps.add(new BasicNameValuePair("annoi",        datada.substring(0, 4)));
                nvps.add(new BasicNameValuePair("giorf",         dataa.substring(6, 8)));
                nvps.add(new BasicNameValuePair("mesef",         dataa.substring(4, 6)));
                nvps.add(new BasicNameValuePair("annof",         dataa.substring(0, 4)));
                nvps.add(new BasicNameValuePair("protocollo", ""));
                nvps.add(new BasicNameValuePair("dataRice", ""));
                nvps.add(new BasicNameValuePair("mode", "L"));
            // Any other modo adds no parameters of its own, so only the pincode, if set, is
            // posted.
            default:
            }
            // pass pincode
            if (!rc.pincode.equals("")) {
                nvps.add(new BasicNameValuePair("pincode", rc.pincode));
            }
            // esegue la post
            try {
                co.generapost(co.ricpage, nvps);
            } catch (IOException io) {
                err = new Gerrori(io, classe);
                err.scrivierrore(rc.esito);            
                System.exit(-1);
            }
            // estrae i vettori
            davettori = co.recuperavettori();
            // gestisce l'output a seconda del modo di operare
            // verifica
            if ((davettori != null)) {
                // Modes 1 and 3 may download receipts; mode 2 never downloads and only matches
                // entries by file name.
                if (modo == 1 || modo == 3) {
                    for (int k = 0; k < davettori.size(); k++) {
                        Map e = (Map) davettori.get(k);
                        int scaricata = 0;
                        int presa = 0;
                        if (e != null) {
                            UrlRicevuta = e.get("url").toString();
                            // The test below downloads when cosafaccio is N and scaricata is 0,
                            // when it is S and scaricata is 1, when it is T in any state, or
                            // whenever scaricata is 2; with C and scaricata 0 or 1 nothing is
                            // fetched, but the record is still collected further down.
                            scaricata   = Integer.parseInt(e.get("scaricata").toString());
                            // entra nel check solo se richiesta di prendere 
                            // ed anche lo stato corrisponde oppure
                            // richiesto di prendere tutto oppure
                            // se deve solo verificare se presa e correponde
                            if (  ((scaricata == 0) && (cosafaccio.equals("N")))
                               || ((scaricata == 1) && (cosafaccio.equals("S")))
                               || (cosafaccio.equals("T")) || scaricata == 2
                               ) {
                                // scarica la ricevuta
                                vi.videolog("Elaborazione : " + co.urlbase + UrlRicevuta);
                                try {
                                    co.generaget(co.urlbase + UrlRicevuta);
                                } catch (IOException io) {
                                    err = new Gerrori(io, classe);
                                    err.scrivierrore(rc.esito);                        
                                    System.exit(-1);                        
                                }
                                // co.cdfn holds the file name the connector took from the last
                                // response, or null, and is read right after each generaget.
                                nomefile = co.cdfn;
                                // Without a pincode the fetched receipt is saved as is; with one,
                                // the connector's elaboraricevutapdf writes it as a PDF instead.
                                if (rc.pincode.equals("")) {
                                    if (nomefile == null) {
                                        // Fallback name when the connector gives none: the trimmed
                                        // protocol plus .html, so protocol 123 gives 123.html.
                                        nomefile = e.get("protocollo").toString().trim() + ".html";
                                    }
                                    co.scrivifile(rc.dirtemp + FS + nomefile);
                                    // UrlRicevuta is reused for the attachment; an empty
                                    // urlallegato means no second request, and an attachment with
                                    // no connector file name is fetched but not written.
                                    UrlRicevuta = e.get("urlallegato").toString().trim();
                                    if (UrlRicevuta.length() > 0) {
                                        try {
                                            co.generaget(co.urlbase + UrlRicevuta);
                                        } catch (IOException io) {
                                            err = new Gerrori(io, classe);
                                            err.scrivierrore(rc.esito);
                                            System.exit(-1);
                                        }
                                        String nomefile1 = co.cdfn;
                                        if (nomefile1 != null) {
                                            co.scrivifile(rc.dirtemp + FS + nomefile1);
                                        }
                                    }

                                } else {
                                    // The PDF name is dirtemp, then tipodoc, an underscore and
                                    // nomefile without its last extension: tipodoc A and nomefile
                                    // x.y.xml give A_x.y.pdf, and a name without a dot is used
                                    // whole.
                                    int punto = e.get("nomefile").toString().trim().lastIndexOf(".");
                                    String normale = "";
                                    if (punto > -1) {
                                        normale = e.get("nomefile").toString().trim().substring(0, punto);
                                    } else {
                                        normale = e.get("nomefile").toString().trim();
                                    }
                                    nomefile = rc.dirtemp + FS + e.get("tipodoc").toString().trim() + "_"
                                               + normale + ".pdf";
                                    // A zero result moves on to the next entry, so presa stays 0
                                    // and the record is not collected, even when cosafaccio is C.
                                    if (co.elaboraricevutapdf(nomefile) == 0) {
                                        continue;
                                    }
                                }
                                // Checked after either save path, so a fatal connector state stops
                                // the run before the entry counts as taken.
                                if (co.fatal) {
                                    System.exit(-1);
                                }
                                presa = 1;
                            }
                            // Collects the record of every downloaded entry and, with cosafaccio
                            // C, of every entry on the page, fetched or not.
                            if((presa == 1) || (cosafaccio.equals("C"))) {
                                // lo butto dentro nella mappa univoco
                                String tmprecord = e.get("record").toString();
                                // digest() both returns the hash and resets the MessageDigest, so
                                // each hash covers this one record only; getBytes uses the
                                // platform default charset.
                                digest.update(tmprecord.getBytes());
                                // hash MD5 convertito in stringa esadecimale
                                byte[] hashmd5 = digest.digest();
                                String hexhashmd5 = HexToString(hashmd5);
                                univoco.put(hexhashmd5, tmprecord);
                            }
                        }
                    }
                } else {
                    // Mode 2: an entry is collected only when its nomefile equals the input map's
                    // nomefile, ignoring case and surrounding spaces.
                    for (int k = 0; k < davettori.size(); k++) {
                        Map e = (Map) davettori.get(k);
                        if(e != null && e.get("nomefile").toString().trim().equalsIgnoreCase(elemento.get("nomefile").toString().trim())) {
                            String tmprecord = e.get("record").toString();
                            digest.update(tmprecord.getBytes());
                            // hash MD5 convertito in stringa esadecimale
                            byte[] hashmd5 = digest.digest();
                            String hexhashmd5 = HexToString(hashmd5);
                            univoco.put(hexhashmd5, tmprecord);
                        }
                    }
                }
            } else {
                vi.videolog("Nessun record da elaborare.");
            }
            vi.avanza(i + 1, inc);
        }
        // spegni runs before the emptiness check, so the connector is shut down on the
        // NO_RECORD_OUT exit as well.
        co.spegni();
        // verifica se è uscito qualcosa
        if(univoco.isEmpty()) {
            err = new Gerrori(new TsException(TsException.eErrori.NO_RECORD_OUT), classe);
            err.scrivierrore(rc.esito);                        
            System.exit(-1);                                    
        }
        // scrive i record nel file del controllo
        co.scriviuscitacontrollo(univoco);
        // fatal is read right after the output write, which turns a failure recorded there into
        // exit -1.
        if (co.fatal) {
            System.exit(-1);
        }
        err = new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);                        
        System.exit(0);
    }

    // inizia a popolare l'input
    private static ArrayList popolainput(String nomefilein, Video vi) {
        // Reads nomefilein line by line and returns the request maps; any exception, including
        // Integer.parseInt on a non-numeric date, makes it return null and drops every map built
        // so far.
        ArrayList Records = new ArrayList();
        BufferedReader bufferedreader = null;
        try {
            bufferedreader = new BufferedReader(new FileReader(nomefilein));
            String linea = bufferedreader.readLine();
            while (linea != null) {
                // Only lines of exactly 70 characters are parsed, and the others are logged with
                // their length. The layout is 0-17 protocol, 17-53 file name, 53-61 start date,
                // 61-69 end date and 69 cosafaccio, each trimmed.
                if (linea.length() != 70) {
                    vi.videolog("Record Scartato : " + linea.length());
                } else {
                    sprotocollo = linea.substring(0, 17).trim();
                    snomefile   = linea.substring(17, 53).trim();
                    sdatada     = linea.substring(53, 61).trim();
                    sdataa      = linea.substring(61, 69).trim();
                    scosafaccio = linea.substring(69, 70).trim();
                    // The staging fields are static, so smodo must be reset for each line or it
                    // would keep the previous line's mode.
                    smodo       = 0;
                    // record senza selezione
                    if (sprotocollo.trim().equals("") && snomefile.trim().equals("") && sdatada.trim().equals("")) {
                        // A line with protocol, file name and start date all blank selects
                        // nothing.
                        vi.videolog("Record Scartato - Selezione non valida");
                    // record SOLO protocollo valorizzato
                    } else if ((!sprotocollo.trim().equals(""))
                               && (scosafaccio.trim().equals("S") || scosafaccio.trim().equals("N")
                                   || scosafaccio.trim().equals("T") || scosafaccio.trim().equals("C"))) {
                        // The branches are tried in order: a protocol with S, N, T or C wins even
                        // if dates or a file name are also filled, while a protocol with any other
                        // code falls through to the date tests.
                        smodo = 1;
                        Records.add(creamappa());
                    // record per NOMEFILE-DATADA-DATAA
                    } else if (!snomefile.trim().equals("") && !sdatada.trim().equals("") && !sdataa.trim().equals("") && (Integer.parseInt(sdatada) <= Integer.parseInt(sdataa))) {
                        // popolo le date
                        ArrayList date = splittadate(sdatada, sdataa, vi);
                        // Mode 2 needs the file name and both dates, with the start not after the
                        // end as integers, which matches date order for yyyymmdd; cosafaccio is
                        // forced to C and one map is added for each monthly slice.
                        smodo = 2;
                        scosafaccio = "C";
                        for (int k = 0; k < date.size(); k++) {
                            String tmp = date.get(k).toString();
                            // Each slice is "start-end", and splitting at the last hyphen restores
                            // the two dates into the staging fields before creamappa copies them.
                            sdatada = tmp.substring(0, tmp.lastIndexOf("-"));
                            sdataa = tmp.substring(tmp.lastIndexOf("-") + 1);
                            Records.add(creamappa());
                        }
                    // record per DATADA - DATAA - COSAFACCIO
                    } else if ((!sdatada.trim().equals("")) && (!sdataa.trim().equals("")) && (scosafaccio.trim().equals("S")
                               || scosafaccio.trim().equals("N") || scosafaccio.trim().equals("T")
                               || scosafaccio.trim().equals("C"))
                               && (Integer.parseInt(sdatada) <= Integer.parseInt(sdataa))) {
                        // Mode 3 needs both ordered dates and a valid cosafaccio, and ignores the
                        // file name; if splittadate rejects a day it returns an empty list and the
                        // line adds no map.
                        ArrayList date = splittadate(sdatada, sdataa, vi);
                        smodo = 3;
                        for (int k = 0; k < date.size(); k++) {
                            String tmp = date.get(k).toString();
                            sdatada = tmp.substring(0, tmp.lastIndexOf("-"));
                            sdataa = tmp.substring(tmp.lastIndexOf("-") + 1);
                            Records.add(creamappa());
                        }
                    } else if (smodo == 0) {
                        // Lines that match no branch are only logged.
                        vi.videolog("Record Scartato");
                    }
                }
                linea = bufferedreader.readLine();
            }
            bufferedreader.close();
            return Records;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    // valorizza la mappa con i valori nel vettore
    private static Map creamappa() {
        // Copies the current static staging values into a new map, so the caller must set them for
        // the line first; modo is autoboxed to an Integer.
        Map Mappa = new TreeMap();
        Mappa.put("protocollo", sprotocollo);
        Mappa.put("datada", sdatada);
        Mappa.put("dataa", sdataa);
        Mappa.put("nomefile", snomefile);
        Mappa.put("cosafaccio", scosafaccio);
        Mappa.put("modo", smodo);
        return Mappa;
    }
    
    // generatore di date
    private static ArrayList splittadate(String inizio, String fine, Video vi) {
        // Parses two yyyymmdd dates and returns one "start-end" string for each calendar month
        // they span; the callers check first that start is not after end.
        int ai  = Integer.parseInt(inizio.substring(0, 4));
        int mi  = Integer.parseInt(inizio.substring(4, 6));
        int gi  = Integer.parseInt(inizio.substring(6, 8));
        int af  = Integer.parseInt(fine.substring(0, 4));
        int mf  = Integer.parseInt(fine.substring(4, 6));
        int gf  = Integer.parseInt(fine.substring(6, 8));
        ArrayList date = new ArrayList();
        Calendar d1 = new GregorianCalendar(ai, mi - 1, gi);
        // The day is compared with the calendar's actual maximum for the month; if it is larger
        // the range is rejected with an empty list, and the same check follows for the end date.
        if (gi > d1.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            vi.videolog("Data Inizio Errata");
            return date;
        }
        Calendar d2 = new GregorianCalendar(af, mf - 1, gf);
        if (gf > d2.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            vi.videolog("Data Fine Errata");
            return date;
        }
        Formatter f = new Formatter();
        // Walks month by month: each month before the end month adds gi up to that month's last
        // day, then moves to the 1st of the next month, rolling the year after December, and the
        // end month adds gi to gf and stops. From the 15th of one month to the 10th of the month
        // two later this gives three strings: 15th to month end, 1st to month end, 1st to 10th.
        while (((d2.after(d1)) || d2.equals(d1))) {
            f = new Formatter();
            if( (ai == af) && (mi == mf) ) {
                // esco !!!
                date.add(f.format("%4d%02d%02d-%4d%02d%02d", ai, mi, gi, af, mf, gf).toString());
                break;
            } else {
            // d1 still holds the current month here, so getActualMaximum gives that month's last
            // day.
            date.add(f.format("%4d%02d%02d-%4d%02d%02d", ai, mi, gi, ai, mi, d1.getActualMaximum(Calendar.DAY_OF_MONTH)).toString());
                mi++;
                gi = 1;
                if (mi > 12) {
                    ai++;
                    mi = 1;                    
                }
                // d1 follows the new month so that the loop test and the next last-day lookup use
                // it.
                d1.set(ai, mi - 1, gi);
            }
        }
        return date;
    }
    
    // converte un MD5 hash in una stringa esadecimale
    private static String HexToString(byte[] data) {
        // Writes each byte as two lowercase hex digits, high nibble first, so a 16-byte MD5 digest
        // gives 32 characters.
        StringBuffer buf = new StringBuffer();
        int halfbyte;
        for (int i = 0; i < data.length; i++) {
            // The byte is widened to a sign-extended int before >>>, and the 0x0F mask keeps just
            // the high nibble: byte 0xAF gives 10, written 'a', and then the low nibble 15,
            // written 'f'.
            halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The do-while runs exactly twice, with two_halfs at 0 and then 1: first for the high
            // nibble, then for the low nibble set at the end of the first pass.
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {                   
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
    
    public ControlloInvio() {
        // FS is set here, not at its declaration; the classe initialiser creates an instance
        // during class initialisation, so FS is ready before main runs.
        FS = File.separator;
    }
    
    private static Gerrori err;
    private static Class classe = new ControlloInvio().getClass();
    private static Video vi;
    private static String FS;
    // variabili per le appoggio
    private static String sprotocollo;
    private static String sdatada;
    private static String sdataa;
    private static String scosafaccio;
    private static String snomefile;
    private static int smodo;

    // url della ricevuta in elaborazione
    private static String UrlRicevuta;
} // end of class ControlloInvio
