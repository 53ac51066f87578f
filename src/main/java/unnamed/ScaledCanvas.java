package unnamed;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Composites layerCount offscreen layers into a back buffer, then draws it on screen. Layer 0 is
 * opaque and clears the frame; higher layers are translucent overlays. scale maps the window onto
 * the 800x600 design area.
 */
public class ScaledCanvas extends JPanel implements ComponentListener
{
    public static BasicStroke thickStroke = new BasicStroke(3);
    public static BasicStroke mediumStroke = new BasicStroke(2);
    public static BasicStroke thinStroke = new BasicStroke(1);
    // utilise pour la double mise en tampon
    public BufferedImage backBuffer = null;
    public Graphics2D backGraphics = null;
    // une image par layer
    public BufferedImage[] layerImages = null;
    public Graphics2D[] layerGraphics = null;
    public int layerCount = 0;
    // taille du canvas (ou de la fenetre en pratique)
    public Dimension canvasSize = new Dimension(800, 600);
    private Toolkit toolkit;
    public JFrame frame;
    // facteur d'echelle
    public double scale = 1.0;
    // taille theorique de la fenetre/du panneau
    public int designWidth = 800;
    public int designHeight = 600;
    // demande de redessin
    public boolean needsRepaint = true;
    // curseurs
    public boolean overClickable = false;
    // indique que rebuildBuffers est en cours
    public boolean rebuilding = false;
    public AffineTransform transform = new AffineTransform();
    // compteur appels a paintComponent
    public int paintCount = 0;


    public ScaledCanvas(JFrame frame, int newLayerCount)
    {
        super();

        layerCount = newLayerCount;

        layerImages = new BufferedImage[layerCount];
        layerGraphics = new Graphics2D[layerCount];

        for (int i = 0; i < layerCount; i++)
        {
            layerImages[i] = null;
            layerGraphics[i] = null;
        }

        // composants et evenements
        addComponentListener(this);

        this.frame = frame;

        setDoubleBuffered(true);

        // rebuildbuffers cree les tampons principaux et les (g2d) contextes graphiques    
        rebuildBuffers();

        toolkit = Toolkit.getDefaultToolkit();
    }

    // JComponent

    public final void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        paintCount++;

        // rebuildbuffers met rebuilding a true quand il travaille
        if (rebuilding == false)
        {
            // While buffers are being rebuilt, nothing is drawn; only the repaint flag is set.
            drawLayers(layerCount);
        } else
        {
            requestRepaint();
        }
    }


    // demander que l'update et les visualisations graphiques au moins aient lieu
    public void requestRepaint()
    {
        needsRepaint = true;
    }


    // mettre l'echelle a jour
    // appelee depuis componentResized()
    public void updateScale()
    {
        // soit la largeur ou la hauteur design doit tenir
        scale = Math.min((double) canvasSize.width / (double) designWidth,
                (double) canvasSize.height / (double) designHeight);
    }

    // drawLayers(int)
    // dessiner un sous-ensemble des layers - appelee depuis paintComponent
    // drawnLayerCount est limite a layerCount.
    public final void drawLayers(int drawnLayerCount)
    {
        int i;

        // Asking for more layers than exist draws them all.
        if (drawnLayerCount > layerCount)
        {
            drawnLayerCount = layerCount;
        }

        // The window context is fetched here, so it is disposed after use. If any buffer is
        // missing, nothing is drawn.
        Graphics2D g2d = (Graphics2D) this.getGraphics();

        if (g2d == null || layerImages == null || backGraphics == null)
        {
            if (g2d != null)
            {
                g2d.dispose();
            }
        } else
        {
            for (i = 0; i < drawnLayerCount; i++)
            {
                if (layerImages[i] != null)
                {
                    if (i == 0)
                    {
                        // poser le layer du fond pour tout effacer
                        backGraphics.drawImage(layerImages[i], 0, 0, null);
                    } else
                    {
                        // cette image etant preparee sur fond transparent,
                        // elle se superpose aux precedentes
                        backGraphics.drawImage(layerImages[i], 0, 0, null);
                    }
                }
            } // for

            // peindre le tampon arriere dans le contexte de la fenetre
            g2d.drawImage(backBuffer, 0, 0, null);

            // synchroniser les tampons
            toolkit.sync();

            // nettoyer le contexte fenetre precedemment acquis
            g2d.dispose();
        }
    } // drawlayers();

    // rebuild buffers
    // cree le double tampon et les images de layer.
    // appelee depuis le constructeur et componentResized.
    public final void rebuildBuffers()
    {
        int i;

        rebuilding = true;

        // nettoyer le tampon existant si besoin
        backBuffer = null;

        // creer le tampon
        backBuffer = (BufferedImage) createImage(canvasSize.width, canvasSize.height);

        // creer le contexte graphique
        if (backGraphics != null)
        {
            backGraphics.dispose();
            backGraphics = null;
        }
        if (backBuffer != null)
        {
            backGraphics = backBuffer.createGraphics();
        }

        GraphicsEnvironment genv =
                GraphicsEnvironment.getLocalGraphicsEnvironment();

        GraphicsDevice gdev = genv.getDefaultScreenDevice();

        // afin d'acquerir la configuration (format) native pour les images
        GraphicsConfiguration gconf = gdev.getDefaultConfiguration();

        for (i = 0; i < layerCount; i++)
        {
            layerImages[i] = null;
            // sauf le premier qui doit effacer les precedents, tous sont
            // transparents
            if (i == 0)
            {
                layerImages[i] = (BufferedImage) createImage(canvasSize.width, canvasSize.height);

                // nettoyer le contexte graphique
                if (layerGraphics[i] != null)
                {
                    layerGraphics[i].dispose();
                    layerGraphics[i] = null;
                }
                // (re-)assigner le contexte graphique
                if (layerImages[i] != null)
                {
                    layerGraphics[i] = layerImages[i].createGraphics();
                }
            } else
            {
                // image compatible translucide, avec canal alpha
                layerImages[i] = gconf.createCompatibleImage(canvasSize.width,
                        canvasSize.height,
                        Transparency.TRANSLUCENT);

                // nettoyer le contexte graphique
                if (layerGraphics[i] != null)
                {
                    layerGraphics[i].dispose();
                    layerGraphics[i] = null;
                }
                // (re)affecter le contexte graphique
                if (layerImages[i] != null)
                {
                    layerGraphics[i] = layerImages[i].createGraphics();
                }
            }
        } // boucle layers

        rebuilding = false;

        // expliciter l'update TOUJOURS
        requestRepaint();
    }

    // conversion coordonnees ecran -> coordonnees logiques
    public int toDesignX(int x)
    {
        int newX;
        // Truncates toward zero. Example: scale 1.25 turns x = 100 into 80.
        double newXdouble = ((double) x) / scale;
        newX = (int) newXdouble;
        return newX;
    }

    public int toDesignY(int y)
    {
        int newY;
        double newYdouble = ((double) y) / scale;
        newY = (int) newYdouble;
        return newY;
    }

    // setOverClickable
    public void setOverClickable(boolean newOverClickable)
    {
        // The cursor is set only when the flag actually changes.
        if (overClickable != newOverClickable)
        {
            overClickable = newOverClickable;

            if (overClickable)
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    // ComponentListener

    // ComponentListener; apres le redimensionnement de fenetre
    public final void componentResized(ComponentEvent _e)
    {
        // The order matters: take the new size, recompute scale, then rebuild buffers at that
        // size. A window with no room for the canvas keeps the last buffers, as no image can
        // have that size.
        if (getWidth() <= 0 || getHeight() <= 0)
        {
            return;
        }
        canvasSize = getSize();

        updateScale();

        rebuildBuffers();
    }

    // ComponentListener
    public final void componentMoved(ComponentEvent _e)
    {
    }

    // ComponentListener
    public final void componentShown(ComponentEvent _e)
    {
    }

    // ComponentListener
    public final void componentHidden(ComponentEvent _e)
    {
    }


} // class ScaledCanvas
