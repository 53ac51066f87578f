/*
 * A Swing panel that drives a Playback, with a time slider over 0 to totalLength stacked above
 * play/pause and stop buttons. Its owner must call refresh repeatedly, since that is the only
 * place here that ticks playback forward and moves the slider. Slider changes seek, and button
 * presses pause, play or reset.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class PlaybackPanel extends JPanel implements ActionListener, ChangeListener {
   /**
    * The range is fixed from totalLength when the panel is built.
    */
   private JSlider timeSlider = null;
   private JSlider rateSlider = null;

   private JButton playButton;
   private JButton stopButton;
   private Playback playback = null;

   public PlaybackPanel (Playback playback)
   {
      this.playback = playback;

      JPanel sliderPanel = buildSliderPanel ();
      JPanel buttonPanel = buildButtonPanel ();

      setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));
      add (sliderPanel);
      // These leave 5-pixel gaps between the rows.
      add (Box.createRigidArea (new Dimension (1, 5)));
      add (buttonPanel);
      add (Box.createRigidArea (new Dimension (1, 5)));
   }

   private JPanel buildSliderPanel ()
   {
      JPanel panel = new JPanel ();

      panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));

      timeSlider = new JSlider (0, (int) playback.totalLength, (int) playback.position);
      timeSlider.setPaintTicks (true);
      // Gives one tick per frame at the default 2000 ms frame length.
      timeSlider.setMajorTickSpacing ((int) Playback.defaultLength);
      timeSlider.addChangeListener (this);

      panel.add (Box.createRigidArea (new Dimension (1, 5)));
      panel.add (timeSlider);
      panel.add (Box.createRigidArea (new Dimension (1, 5)));

      return panel;
   }

   private JPanel buildButtonPanel ()
   {
      JPanel panel = new JPanel ();

      panel.setLayout (new BoxLayout (panel, BoxLayout.X_AXIS));

      playButton = new JButton ();
      // The label names the action the button will take, so it shows pause while playing.
      if (playback.state == Playback.PLAYING) {
         playButton.setText (Messages.getString ("PAUSESTR"));
      }
      else {
         playButton.setText (Messages.getString ("PLAYSTR"));
      }
      playButton.addActionListener (this);

      stopButton = new JButton (Messages.getString ("STOPSTR"));
      stopButton.addActionListener (this);

      panel.add (Box.createRigidArea (new Dimension (5, 1)));
      panel.add (playButton);
      panel.add (Box.createRigidArea (new Dimension (5, 1)));
      panel.add (stopButton);
      panel.add (Box.createRigidArea (new Dimension (5, 1)));

      return panel;
   }

   public final void refresh ()
   {
      // Setting the slider fires stateChanged when the value changes, which seeks to the same
      // position and re-anchors the start time.
      playback.tick ();
      timeSlider.setValue ((int) playback.position);
      // This also restores the play label after stop or after playback reaches its end.
      if (playback.state == Playback.PLAYING) {
         playButton.setText (Messages.getString ("PAUSESTR"));
      }
      else {
         playButton.setText (Messages.getString ("PLAYSTR"));
      }
   }

   public final void actionPerformed (ActionEvent e)
   {
      JComponent src = (JComponent) e.getSource ();
      if (src == playButton) {
         // PAUSED and STOPPED both start playing, and after a stop both the position and the
         // paused offset are 0, so play begins from the start.
         if (playback.state == Playback.PLAYING) {
            playback.pause ();
            playButton.setText (Messages.getString ("PLAYSTR"));
         }
         else {
            playback.play ();
            playButton.setText (Messages.getString ("PAUSESTR"));
         }
      }
      else if (src == stopButton) {
         // The play button label is corrected on the next refresh.
         playback.reset ();
      }
   }

   public final void stateChanged (ChangeEvent e)
   {
      JComponent src = (JComponent) e.getSource ();
      if (src == timeSlider) {
         // seek clamps the slider value to the range 0 to totalLength.
         playback.seek (timeSlider.getValue ());
      }
      else if (src == rateSlider) {
         playback.setFrameLength (rateSlider.getValue ());
      }
   }
}
