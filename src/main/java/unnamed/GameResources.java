/*
 * Keeps shared static game resources: sound clips played by numeric ID, and car pictures cached at
 * full size and at 50 by 19. playSound maps each ID constant to its own clip field and loads the
 * WAV under ./Sounds the first time that sound is asked for. loadCar looks a model up in the
 * cache, then in ./Cars, then over the network through NetworkSession. cacheCar adds each new
 * picture to both caches in one step so their indexes line up. listCircuits and loadCarIcons scan
 * folders, splitting file names with getExtension and getBaseName.
 */
package unnamed;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;

/*
 * Resources used by the game.
 */
public final class GameResources
{
    // The sounds.
    public static AudioClip diceRollSound = null;
    /**
     * Each clip field stays null until playSound first loads it; a failed load leaves it null, so
     * the next request for that sound tries the file again.
     */
    public static AudioClip blockageSound = null;
    public static AudioClip collisionSound = null;
    public static AudioClip tdrSound = null;
    public static AudioClip tyreCrashSound = null;
    public static AudioClip carCrashSound = null;
    public static AudioClip rainSound = null;
    public static AudioClip sunSound = null;
    public static AudioClip cannonStartSound = null;
    public static AudioClip badStartSound = null;
    public static AudioClip pitstopSound = null;
    public static AudioClip playSound = null;
    public static AudioClip engineSound = null;
    public static AudioClip engineCrashSound = null;
    public static AudioClip tdrCrashSound = null;
    public static AudioClip callSound = null;
    public static AudioClip lapSound = null;

    /**
     * These IDs pick the case in playSound; each of the 17 maps to exactly one clip field, and any
     * other number plays nothing.
     */
    public final static int DICEROLL_SND = 0;
    public final static int BLOCAGE_SND = 1;
    public final static int COLISION_SND = 2;
    public final static int TDR_SND = 3;
    public final static int TIREFAILURE_SND = 4;
    public final static int RAIN_SND = 5;
    public final static int SUN_SND = 6;
    public final static int CAR_FAILURE_SND = 7;
    public final static int CANNON_START_SND = 8;
    public final static int BADSTART_SND = 9;
    public final static int PITSTOP_SND = 10;
    public final static int PLAY_SND = 11;
    public final static int ENGINE_SND = 12;
    public final static int ENGINEFAILURE_SND = 13;   
    public final static int TDRCRASH_SND = 14;   
    public final static int CALL_SND = 15;
    public final static int LAP_SND = 16;
    
    // The car images.
    public static Vector carIcons = new Vector();
    /**
     * Holds the 50 by 19 copies; cacheCar appends to carIcons and to this vector together, so
     * element i of both is the same model, and loadCar reads this vector at the index it found in
     * carIcons.
     */
    public static Vector scaledCarIcons = new Vector();
    
    
    /* Plays the selected sound, loading it on first use.
     * 
     */
    public static final void playSound(int soundID)
    {
        // Nothing plays while the sound option (Edit > Options) is off.
        if (!RaceClient.instance.soundOn)
        {
            return;
        }

        // Every case follows one pattern. For example, the first playSound(PITSTOP_SND) finds
        // pitstopSound null, loads ./Sounds/pitstop.wav into it and plays it, while later calls go
        // straight to play().
        switch (soundID)
        {
        case DICEROLL_SND:
            if (diceRollSound==null)
            {
                try
                {
                	File f = new File("./Sounds/DICEROLL.WAV");
                    // The relative path resolves against the process working directory, so a clip
                    // only loads when the game runs from the folder that holds Sounds; toURL is
                    // needed because newAudioClip takes a URL.
                    diceRollSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    // Any loading error is swallowed and nothing plays; the caller is never told.
                    return;
                }
            }
            diceRollSound.play();
            return;
        case BLOCAGE_SND:
            if (blockageSound==null)
            {
                try
                {
                	File f = new File("./Sounds/crashBlocage.wav");
                    blockageSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            blockageSound.play();
            return;
        case COLISION_SND:
            if (collisionSound==null)
            {
                try
                {
                	File f = new File("./Sounds/colision.wav");
                    collisionSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            collisionSound.play();
            return;
        case TDR_SND:
            if (tdrSound==null)
            {
                try
                {
                	File f = new File("./Sounds/tdr.wav");
                    tdrSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            tdrSound.play();
            return;
        case TIREFAILURE_SND:
            if (tyreCrashSound==null)
            {
                try
                {
                    File f = new File("./Sounds/crashPneu.wav");
                    tyreCrashSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            tyreCrashSound.play();
            return;
        case RAIN_SND:
            if (rainSound==null)
            {
                try
                {
                    File f = new File("./Sounds/pluie.wav");
                    rainSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            rainSound.play();
            return;
        case SUN_SND:
            if (sunSound==null)
            {
                try
                {
                    File f = new File("./Sounds/soleil.wav");
                    sunSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            sunSound.play();
            return;
        case CAR_FAILURE_SND:
            if (carCrashSound==null)
            {
                try
                {
                    File f = new File("./Sounds/crashCarro.wav");
                    carCrashSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            carCrashSound.play();
            return;
        case CANNON_START_SND:
            if (cannonStartSound==null)
            {
                try
                {
                	File f = new File("./Sounds/departCanon.wav");
                    cannonStartSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            cannonStartSound.play();
            return;
        case BADSTART_SND:
            if (badStartSound==null)
            {
                try
                {
                	File f = new File("./Sounds/badStart.wav");
                    badStartSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            badStartSound.play();
            return;
        case PITSTOP_SND:
            if (pitstopSound==null)
            {
                try
                {
                	File f = new File("./Sounds/pitstop.wav");
                    pitstopSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            pitstopSound.play();
            return;
        case PLAY_SND:
            if (playSound==null)
            {
                try
                {
                	File f = new File("./Sounds/joue.wav");
                	playSound = Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            playSound.play();
            return;
        case ENGINE_SND:
            if (engineSound==null)
            {
                try
                {
                	File f = new File("./Sounds/moteur.wav");
                	engineSound=Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            engineSound.play();
            return;
        case ENGINEFAILURE_SND:
            if (engineCrashSound==null)
            {
                try
                {
                    File f = new File("./Sounds/crashMoteur.wav");
                	engineCrashSound=Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            engineCrashSound.play();
            return;
        case TDRCRASH_SND:
            if (tdrCrashSound==null)
            {
                try
                {
                    File f = new File("./Sounds/crashTDR.wav");
                	tdrCrashSound=Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            tdrCrashSound.play();
            return;
        case CALL_SND:
            if (callSound==null)
            {
                try
                {
                    File f = new File("./Sounds/appel.wav");
                	callSound=Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            callSound.play();
            return;
        case LAP_SND:
            if (lapSound==null)
            {
                try
                {
                    File f = new File("./Sounds/tour.wav");
                	lapSound=Applet.newAudioClip(f.toURL());
                }
                catch (Exception e)
                {
                    return;
                }
            }
            lapSound.play();
            return;
        default:
             
        }
    }
    
    
    // Lists the circuit directories that contain a .tdp file, sorted by name.
    public static final String[] listCircuits()
    {
    	// A circuit counts only if it is a folder X directly inside ./Circuits that holds the file
    	// X/X.tdp; plain files and folders without that file are skipped.
    	File f = new File("./Circuits/");
    	
    	File[] files = f.listFiles();
    	// No folder (or an unreadable one) lists nothing.
    	int filenum = (files == null) ? 0 : files.length;
    	
    	Vector names = new Vector();
    	for(int i=0;i<filenum;i++)
    	{
    		if(files[i].isDirectory())
    		{
    			String circuitname = files[i].getName();
    			File tdp = new File("./Circuits/"+circuitname+"/"+circuitname+".tdp");
    			if(tdp.exists())
    			{
    				// Insertion sort: the new name goes before the first stored name it sorts
    				// below, else at the end. For example, with [b, d] stored, c is not below b
    				// but is below d, so it lands at index 1, giving [b, c, d]. compareTo orders
    				// by character code, so Zeta sorts before alpha.
    				boolean inserted=false;
    				for(int j=0;j<names.size();j++)
    				{
    					if(circuitname.compareTo((String)names.elementAt(j))<0)
    					{
    						names.insertElementAt(circuitname,j);
    						inserted=true;
    						break;
    					}
    				}
    				if(!inserted)
    				{
    					names.addElement(circuitname);
    				}
    			}
    		}
    	}
    	
    	// A missing or unreadable ./Circuits folder yields an empty array, not null.
    	String[] circuits = new String[names.size()];
    	names.toArray(circuits);
    	
    	return(circuits);
    }
    
    /**
     * Builds a fresh list of 50 by 19 icons, one per distinct base name of a .gif file in ./Cars,
     * each with that base name as its description. It leaves carIcons and scaledCarIcons
     * untouched, and its order is whatever listFiles returns.
     */
    public static final Vector loadCarIcons()
    {
    	// previousName holds the last accepted base name, so a repeat of the name just handled is
    	// dropped before carSet is scanned.
    	String previousName=".-*";
    	File f = new File("./Cars/");
    	
    	File[] files = f.listFiles();
    	// No folder (or an unreadable one) lists nothing.
    	int filenum = (files == null) ? 0 : files.length;
    	
    	Vector carSet = new Vector();
       	for(int i=0;i<filenum;i++)
    	{
    		String ext = getExtension(files[i]);
    		if(ext != null && ext.compareTo("gif")==0)
    		{
    			String name=getBaseName(files[i]);
    			if(name!=null && previousName.compareTo(name)!=0)
    			{
    				previousName=name;
    				boolean exists=false;
    				// This scan on descriptions catches repeats of names other than the one just
    				// handled.
    				for(int j=0;j<carSet.size();j++)
    				{
    					if(name.compareTo(((ImageIcon)carSet.elementAt(j)).getDescription())==0)
    					{
    						exists=true;
    						break;
    					}
    				}
    				if(!exists)
    				{
    	                // Load the car picture.
    		            File ficImage= new File("./Cars/"+name+".gif");
    		            // The picture is opened as name plus ".gif", not as files[i], so a file
    		            // named Car.GIF passes the extension test but is found here only where the
    		            // file system ignores case; otherwise it is skipped.
    		            if(ficImage.exists())
    		            {
    		            	ImageIcon im = new ImageIcon(ficImage.getPath());
    		            	Image mime = im.getImage();
    		            	Image scaledImage = mime.getScaledInstance( 50, 19, Image.SCALE_DEFAULT);
    		            	carSet.addElement(new ImageIcon(scaledImage,name));
    		            }
    				}
    			}
    		}
    	}
       	
    	return(carSet);
    }   
    
    /**
     * Sets description to null on every full-size icon in carIcons but removes nothing;
     * scaledCarIcons is not touched, so both vectors keep their length and order.
     */
    public static final void clearCarImages()
    {
        for (int i=0;i<carIcons.size();i++)
        {
        	NamedImageIcon ni = (NamedImageIcon)carIcons.elementAt(i);
        	ni.description = null;
        }
    }

    /**
     * Returns the full-size or scaled icon for a model, or null when neither the cache nor ./Cars
     * has it and the network step yields nothing. Disk and network loads pass through cacheCar, so
     * the next call for the same model is a cache hit.
     */
    public static final NamedImageIcon loadCar(String modelName, boolean scaled)
    {
        for (int i=0;i<carIcons.size();i++)
        {
        	NamedImageIcon ni = (NamedImageIcon)carIcons.elementAt(i);
            if (modelName.compareTo(ni.getDescription())==0)
            {
            	if(scaled)
	            {
            		// Reads the same index of scaledCarIcons, relying on cacheCar keeping both
            		// vectors aligned.
            		return((NamedImageIcon)scaledCarIcons.elementAt(i));
	            }
                return(ni);
            }
        }

        // Load the car picture.
        File ficImage= new File("./Cars/"+modelName+".gif");
        if(ficImage.exists())
        {
        	NamedImageIcon ni = new NamedImageIcon(ficImage.getPath(), modelName);
        	NamedImageIcon scaledIcon = cacheCar(ni);
        	if(scaled)
        	{
        		return(scaledIcon);
        	}
        	return(ni);
        }
        
        
        // request image through the network.
        if(NetworkSession.instance!=null)
        {
        	// found stays false when the URL is malformed, reading fails or the download has no
        	// height; in that case the picture is requested from its owner instead.
        	boolean found=false;
        	try{
                // Example: eventId 7 and model "X" give <baseUrl><pathPrefix>games/race7X.gif, with
                // no separator between the id and the name.
                NamedImageIcon ni = new NamedImageIcon(new URL(Messages.baseUrl+""+Messages.pathPrefix+"games/race"+RaceClient.instance.eventId+modelName+".gif"),modelName);
            	// A height of -1 counts as a failed download, so nothing is cached and the owner
            	// request below is made.
            	if(ni.getIconHeight()!=-1)
            	{
            		found=true;
            		NamedImageIcon scaledIcon = cacheCar(ni);
            		if(!scaled)
            		{
            			return(ni);
            		}
            		return(scaledIcon);
            	}
        	}
        	catch(MalformedURLException mex)
        	{
        	}
        	catch(IOException ioex)
        	{
        	}
        	if(!found)
        	{
        		NetworkSession.instance.requestCarImageFromOwner(modelName);   
        	}
    	}
        
    	// Also reached when there is no NetworkSession at all, in which case nothing is requested.
    	return(null);
    }  
   
    // Stores the icon and its scaled copy; returns the scaled copy.
    public static final NamedImageIcon cacheCar(NamedImageIcon ni)
    {
        // Appends without looking for an existing entry, so callers check the cache first, as
        // loadCar does.
        carIcons.addElement(ni);
    	
    	Image mime = ni.getImage();
    	// Same 50 by 19 size and default algorithm as loadCarIcons, so scaled icons match wherever
    	// they come from.
    	Image scaledImage = mime.getScaledInstance( 50, 19, Image.SCALE_DEFAULT);
    	NamedImageIcon scaledIm = new NamedImageIcon(scaledImage,ni.getDescription());
    	scaledCarIcons.addElement(scaledIm);
    	
    	return(scaledIm);
    }
    
    /**
     * Returns the lower-cased text after the last dot, or null for a null file or a name whose
     * last dot is first or last: "car.GIF" gives "gif", "a.b.gif" gives "gif", and ".gif" and
     * "car." give null.
     */
    public static final String getExtension(File f) 
    {    
		String ext = null;    
		if(f!=null)
		{
			String s = f.getName();
			int i = s.lastIndexOf('.');	    
			if (i>0 &&  i<s.length()-1) 
			{    
				ext = s.substring(i+1).toLowerCase();
			}
		}
		
		return ext;    
    }
    
    /**
     * Uses the same dot rules as getExtension but returns the part before the last dot with its
     * case kept: "a.b.gif" gives "a.b", and ".gif" and "car." give null.
     */
    public static final String getBaseName(File f) 
    {
		String basename=null;    
		if(f!=null)
		{
			String s = f.getName();
			int i = s.lastIndexOf('.');	    
			if (i>0 &&  i<s.length()-1) 
			{    
				basename = s.substring(0,i);
			}
		}
		
		return basename;    
    }
}
