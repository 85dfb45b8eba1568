package uty;

public class TsException extends Exception {

    /**
     * Errori dei programmi : codice e messaggio della riga di esito
     * (00 operazione completata, 01 errore parametri riga di comando)
     */
    public enum eErrori {
        /**
         * Code 00 is written elsewhere, 01 by RigaComando and 99 by Gerrori, so new entries must
         * not reuse them. The tests compare the exact codice|messaggio lines.
         */
        NOTODO("02", "Nessun record valido da elaborare"),
        NO_RECORD_OUT("03", "Nessun record trovato per l'uscita"),
        LOGIN("04", "Autenticazione rifiutata"),
        DELEGANTE("05", "Profilo delegante rifiutato"),
        PINCODE("06", "Pincode rifiutato");

        public final String codice;
        public final String messaggio;

        eErrori(String codice, String messaggio) {
            this.codice    = codice;
            this.messaggio = messaggio;
        }
    }

    public TsException(eErrori errore) {
        // The exception message is the enum text, so videolog shows it unchanged.
        super(errore.messaggio);
        this.errore = errore;
    }

    public final eErrori errore;
} // end of class TsException
