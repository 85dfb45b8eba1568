package uty;

import java.io.File;

public class RigaComando {

    /**
     * Legge la riga di comando : USER PASSWORD DIR e le opzioni
     * DELEGANTE=, PINCODE=, DEBUG, HTML, PROXY=host:porta
     * @param args
     *            parametri della riga di comando
     * @param input
     *            true se il programma legge i record di input (dacbl)
     * @param classe
     *            la classe del programma
     * @param utilizzo
     *            stringa di utilizzo
     */
    public RigaComando(String[] args, boolean input, Class classe, String utilizzo) {
        this.classe = classe;
        // rifiuta never returns: System.exit stops the program before args[2] is read.
        if (args.length < 3) {
            System.out.println(utilizzo);
            rifiuta();
        }
        dirtemp = args[2].trim();
        // DIR is checked first because the outcome file and the input and output files all live in
        // it.
        if (!new File(dirtemp).isDirectory()) {
            System.out.println("Direttorio di destinazione non valido");
            rifiuta();
        }
        user     = args[0].trim();
        password = args[1].trim();
        esito    = dirtemp + FS + "esito";
        // dacbl and acbl stay null unless input is true.
        if (input) {
            dacbl = dirtemp + FS + "dacbl";
            acbl  = dirtemp + FS + "acbl";
        }
        for (int k = 3; k < args.length; k++) {
            String daprocessare = args[k].trim();
            String valore       = daprocessare.substring(daprocessare.indexOf("=") + 1);
            // Option names are matched regardless of case. Unknown options are ignored, and a
            // repeated option keeps its last value.
            String opzione      = daprocessare.toUpperCase();
            if (opzione.startsWith("DELEGANTE=")) {
                delegante = valore;
            } else if (opzione.startsWith("PINCODE=")) {
                pincode = valore;
            } else if (opzione.startsWith("PROXY=")) {
                proxy = valore;
            } else if (opzione.equals("DEBUG")) {
                debug = true;
            } else if (opzione.equals("HTML")) {
                html = true;
            }
        }
    }

    // riga di comando errata : esito nel direttorio corrente
    private void rifiuta() {
        // The outcome goes to the current directory because DIR is missing or invalid. The exit
        // code is 1.
        Gerrori err = new Gerrori();
        err.seterrore("01|Errore parametri riga di comando");
        err.scrivierrore("esito");
        System.exit(1);
    }

    public String user;
    public String password;
    public String dirtemp;
    public String esito;
    public String dacbl;
    public String acbl;
    public String delegante = "";
    public String pincode   = "";
    public String proxy     = "";
    public boolean debug;
    public boolean html;
    public Class classe;
    private static String FS = File.separator;
} // end of class RigaComando
