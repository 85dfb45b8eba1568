/*
 * Opens a web login in a browser. main validates the arguments (user, password, an existing
 * directory and an optional DELEGANTE=) and writes weblogin.html into that directory. The page's
 * script posts the credentials to the base URL's j_security_check inside the frame "pieno", and
 * each later load of that frame calls driver, which steps through fatto: 0 opens the delegate
 * profile choice, 1 opens Servizi, and 2 stops. An empty delegate starts at 1 and skips the first
 * step. The file's read permission is then limited to the owner and the page is opened according
 * to the OS name: Mac OS only prints a message, Windows uses rundll32, and other systems use the
 * first browser found with which.
 */
package ZenvaFen;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;

public class weblogin1 { 
    
    private static final String errMsg = "Errore nel lanciare il Browser";
    
    public static void main(String[] args) {
        // controlloparametri returns null with fewer than three arguments or when the third is not
        // a directory; the outcome "01|..." then goes to a file named esito in the working
        // directory and the process exits 1.
        Map rigacomando = controlloparametri(args, "Utilizzo : weblogin USERNAME PASSWORD DIRETTORIO <DELEGANTE=FOO>");
        if (rigacomando == null) {
            scrivierrore("01|Errore parametri riga di comando", "esito");
            System.exit(1);
        }
        String dirtemp    = (String) rigacomando.get("DIR");
        String openlogin  = dirtemp + FS + "weblogin.html";
        List uscita       = new ArrayList();
        uscita.add("<!-- saved from url=(0041)https://telematici.agenziaentrate.gov.it/ -->");
        uscita.add("<script type=\"text/javascript\">");
        // controlla se delegante è valorizzato : cambia direttamente lo step iniziale
        if(((String)rigacomando.get("DELEGANTE")).equals("")) {
            uscita.add("var fatto  = 1;");            
        } else {
            uscita.add("var fatto  = 0;");            
        }
        uscita.add("var modulo = null;");
        uscita.add("function driver() {");
        uscita.add("    elemento = window.frames['pieno'];");
        uscita.add("\tswitch(fatto){");
        uscita.add("\t\tcase 0:");
        uscita.add("\t\t\telemento.location.href=\"" + urlbase + "/Servizi/Utente/SceltaProfilo/AssociazioneProfilo1.do?sceltaDelegante=" + codifica((String) rigacomando.get("DELEGANTE")) + "\";");
        uscita.add("\t\t\tfatto = 1;");
        uscita.add("\t\t\tbreak;");
        uscita.add("        case 1:");
        uscita.add("\t\t\telemento.location.href=\"" + urlbase + "/Servizi\";");
        uscita.add("\t        fatto = 2;");
        uscita.add("\t\t\tbreak;");
        uscita.add("\t}");
        uscita.add("}  ");
        // il login va in POST nel frame pieno : le credenziali non finiscono nell'url
        uscita.add("function accedi() {");
        uscita.add("    modulo = document.createElement('form');");
        uscita.add("    modulo.method = 'post';");
        uscita.add("    modulo.target = 'pieno';");
        uscita.add("    modulo.action = \"" + urlbase + "/Servizi/j_security_check\";");
        uscita.add("    modulo.innerHTML = '<input name=\"j_username\"><input name=\"j_password\">';");
        // The values are percent-encoded here and decoded by decodeURIComponent in the page, so a
        // quote or backslash in the password cannot end the JavaScript string literal.
        uscita.add("    modulo.j_username.value = decodeURIComponent(\"" + codifica((String) rigacomando.get("USER")) + "\");");
        uscita.add("    modulo.j_password.value = decodeURIComponent(\"" + codifica((String) rigacomando.get("PASSWORD")) + "\");");
        uscita.add("    document.documentElement.appendChild(modulo);");
        uscita.add("    modulo.submit();");
        uscita.add("}");
        uscita.add("</script>");
        uscita.add("</head>");
        // The first row is 0 pixels high, so only "pieno" shows; accedi runs once the frameset
        // loads.
        uscita.add("<frameset rows=\"0,*\" border=\"0\" onload=\"accedi();\">");
        uscita.add(" <frame id=\"vuoto\" name=\"vuoto\">");
        // modulo stays null until accedi runs, and the fatto != 2 test stops driving after the
        // Servizi step. With a delegate the loads go: login response, then case 0, then case 1
        // sets fatto to 2.
        uscita.add(" <frame id=\"pieno\" name=\"pieno\" onload=\"javascript:if (modulo != null && fatto != 2) { driver();}\">");
        uscita.add("</frameset>");
        uscita.add("<body>");
        uscita.add("</body>");
        uscita.add("</html>");
        scriviuscita(uscita, openlogin);
        // la pagina contiene la password : leggibile solo dal proprietario
        new File(openlogin).setReadable(false, false);
        new File(openlogin).setReadable(true, true);
        String starturl = "file:"+openlogin;
        String osName = System.getProperty("os.name");        
        try{
            if (osName.startsWith("Mac OS")) {
                System.out.println("Sistema non supportato");
            } else if (osName.startsWith("Windows")) {
                // rundll32 passes the file URL to the Windows default handler for it.
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + starturl);
            } else {
                String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                String browser    = null;
                // The array order sets the preference, and the loop stops at the first name for
                // which which exits with status 0.
                for (int count = 0; count < browsers.length && browser == null; count++) {
                    if (Runtime.getRuntime().exec( new String[] {"which", browsers[count]}).waitFor() == 0) {
                        browser = browsers[count];
                    }
                }
                if (browser == null) {
                    throw new Exception("Non riesco a trovare un Browser");
                } else {
                    Runtime.getRuntime().exec(new String[] {browser, starturl});
                }
            }
        } catch (Exception e) {
                // Any launch failure only shows a dialog, and the process still exits 0.
                JOptionPane.showMessageDialog(null, errMsg + ":\n" + e.getLocalizedMessage());
        }
        System.exit(0);
    }

    /**
     * @param args
     *            parametri della riga di comando
     * @param utilizzo
     *            stringa di utilizzo
     */
    public static Map controlloparametri(String[] args, String utilizzo) {
        // The result holds USER, PASSWORD and DIR, trimmed, and DELEGANTE, which defaults to an
        // empty string.
        Map ritorno = new TreeMap();
        if (args.length < 3) {
            System.out.println(utilizzo);
            return null;
        }
        File chkdir = new File(args[2].trim());
        if (!chkdir.isDirectory()) {
            System.out.println("Direttorio di destinazione non valido");
            return null;
        }
        ritorno.put("USER",         args[0].trim());
        ritorno.put("PASSWORD",     args[1].trim());
        ritorno.put("DIR",          args[2].trim());
        ritorno.put("DELEGANTE", "");
        for (int k = 3; k < args.length; k++) {
            String daprocessare = args[k].trim();
            int indiceuguale = args[k].indexOf("=");
            // The prefix match ignores case, and a later DELEGANTE argument overrides an earlier
            // one; any other extra argument is ignored.
            if (daprocessare.toUpperCase().startsWith("DELEGANTE")) {
                ritorno.put("DELEGANTE", daprocessare.substring(indiceuguale+1));
            }
        }
        return ritorno;
    }

    /**
     * Scrive l'esito
     * @param stringa
     * @param fileuscita
     * @return 
     */
    public static boolean scrivierrore(String stringa, String fileuscita) {
        // Deletes any existing file first, then writes the string plus CRLF in the platform
        // default charset; it returns false as soon as opening, writing or closing throws.
        File delfile = new File(fileuscita);
        delfile.delete();
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(fileuscita);
        } catch (Throwable t) {
            t.printStackTrace();
            System.out.println("Errore Apertura file uscita. Esco !!!");
            return false;
        }
        try {
            fout.write((stringa + "\r\n").getBytes());
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        try {
            fout.flush();
            fout.close();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

    }

    /**
     * scrive la lista Lista da scrivere
     * @param lista
     * @param fileuscita
     * @return 
     */
    public static boolean scriviuscita(List<String> lista, String fileuscita) {
        // Same pattern as scrivierrore, with each list element written as its own CRLF-terminated
        // line; a write error returns false and leaves the stream unclosed.
        File delfile = new File(fileuscita);
        delfile.delete();
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(fileuscita);
        } catch (Throwable t) {
            t.printStackTrace();
            System.out.println("Errore Apertura file uscita. Esco !!!");
            return false;
        }
        Iterator iteratorlista = lista.iterator();
        while (iteratorlista.hasNext()) {
            String stringa = (String) iteratorlista.next();
            try {
                fout.write((stringa + "\r\n").getBytes());
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
        } // end iteratorlista
        try {
            fout.flush();
            fout.close();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

    }

    /**
     * Codifica il valore per l'url (e per le stringhe javascript)
     * @param valore
     * @return 
     */
    public static String codifica(String valore) {
        // URLEncoder turns spaces into '+', which decodeURIComponent does not decode, so '+' is
        // replaced with %20; a literal plus is already encoded as %2B, so it is not affected.
        return URLEncoder.encode(valore, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String FS = File.separator;
    /**
     * The base for every URL in the generated page; a urlbase system property replaces the
     * built-in default.
     */
    private static String urlbase = System.getProperty("urlbase", "https://telematici.agenziaentrate.gov.it");
} // end of class weblogin
