package uty;

import java.nio.file.Files;
import java.nio.file.Paths;

public class Gerrori {

    /**
     * With this constructor errore stays null until seterrore is called.
     */
    public Gerrori() {
    }

    /**
     * Riga di esito da un errore
     * @param t
     *            l'errore : da TsException il suo codice, da ogni altro il codice generale
     * @param classe
     *            la classe del programma
     */
    public Gerrori(Throwable t, Class classe) {
        if (t instanceof TsException) {
            TsException.eErrori e = ((TsException) t).errore;
            // For example, LOGIN gives 04|Autenticazione rifiutata.
            errore = e.codice + "|" + e.messaggio;
        } else {
            // Any other error gets code 99, followed by the class name and the error's toString.
            errore = "99|" + classe.getCanonicalName() + " : " + t;
        }
    }

    public void seterrore(String errore) {
        this.errore = errore;
    }

    /**
     * Scrive l'esito
     * @param fileuscita
     * @return 
     */
    public boolean scrivierrore(String fileuscita) {
        try {
            // This overwrites the file with one CRLF-ended line. Any failure is only printed and
            // reported as false.
            Files.write(Paths.get(fileuscita), (errore + "\r\n").getBytes());
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            System.out.println("Errore Apertura file uscita. Esco !!!");
            return false;
        }
    }

    private String errore;
} // end of class Gerrori
