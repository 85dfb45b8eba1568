package uty;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Video extends JFrame {

    /**
     * Finestra video dei messaggi del programma in esecuzione
     * @param rc
     *            la riga di comando
     */
    public Video(RigaComando rc) {
        super(rc.classe.getCanonicalName());
        this.rc = rc;
        // Closing the window ends the whole program.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        barra.setStringPainted(true);
        log.setEditable(false);
        add(label, BorderLayout.NORTH);
        add(new JScrollPane(log), BorderLayout.CENTER);
        add(barra, BorderLayout.SOUTH);
        setSize(500, 300);
        setLocationRelativeTo(null);
    }

    public void settalabel(String testo) {
        label.setText(testo);
    }

    // aggiunge n all'avanzamento
    public void avanza(int n) {
        // The bar runs from 0 to 100, and JProgressBar holds any value outside that range at the
        // nearest bound.
        barra.setValue(barra.getValue() + n);
    }

    // avanzamento al passo i di inc
    public void avanza(int i, float inc) {
        // This truncates: step 10 with inc 2.5 (100 over 40 steps) sets 25.
        barra.setValue((int) (i * inc));
    }

    public void videolog(String riga) {
        log.append(riga + "\n");
        // With DEBUG, every line also goes to standard output.
        if (rc.debug) {
            System.out.println(riga);
        }
    }

    private RigaComando rc;
    private JLabel label         = new JLabel(" ");
    private JProgressBar barra   = new JProgressBar(0, 100);
    private JTextArea log        = new JTextArea();
} // end of class Video
