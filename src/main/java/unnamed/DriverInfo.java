package unnamed;

import java.awt.Image;

/**
 *  Struttura dati di appoggio utilizzata per il caricamento delle informazioni di ogni pilota.
 */
public final class DriverInfo {
    // Nome del pilota;
    public String name = "DefaultName";
    // Immagine del pilota;
    public Image icon = ImageLoader.loadImage("./Drivers/default.gif");
}
