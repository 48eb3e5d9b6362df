/*
 * Shows a small progress window for an update whose title, launch mode and program to run on exit
 * come from the updater's properties file. The caller creates it with the total amount of work,
 * feeds progress through either setBar overload, then calls setFinished. In auto mode, finishing
 * launches the configured program and exits the JVM. Otherwise, finishing shows a completion
 * message and an OK button that exits.
 */
package melveRa.updater;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class UpdaterDlg extends JFrame{
	
	/**
	 * length is the total against which progress is scaled; it must be non-zero or getPorcent
	 * throws ArithmeticException.
	 */
	public UpdaterDlg( int length){
		
		
		System.out.println("");
		
		_size = length;
		
		try {
			Properties properties = new Properties();
			FileInputStream fileIn = new FileInputStream(Updater.getPropertiesFile());
			properties.load(fileIn);
			fileIn.close();
			
			//get the window title
			String value = properties.getProperty(APP_NAME);
			String mode = properties.getProperty(APP_MODE);
			
			_exe = properties.getProperty(APP_EXE);
			
			// Keeps only the last path segment: the text after the last "/" if any, else after the
			// last "\\"; with neither, lastIndexOf gives -1, so +1 keeps the whole string.
			if(_exe != null){
				if(_exe.indexOf("/") != -1)
					_exe = _exe.substring(_exe.lastIndexOf("/")+1, _exe.length());
				
				else
					_exe = _exe.substring(_exe.lastIndexOf("\\")+1, _exe.length());
			}
			
			// Replaces each backslash and the five characters after it with one space. If fewer
			// than five follow, substring throws and the catch skips the title and mode handling.
			while(value.indexOf("\\") != -1){
				String begin = value.substring(0,value.indexOf("\\"));
				String end = value.substring(value.indexOf("\\")+6, value.length());
				
				value = begin + " "+ end;
			}

			setTitle(" " + TITLE_UPDATING + " " + value);
			// A missing mode throws NullPointerException here, after the title is already set; the
			// catch leaves _isAuto false.
			if(mode.equals(_modeAuto))
				_isAuto = true;
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Closing before the work ends only hides the window; setFinished later exits because the
		// window is no longer showing.
		addWindowListener(new WindowAdapter(){
		      public void windowClosing(WindowEvent e){
		    	  if (_finished )System.exit(0);
		    	  else hide();
		      }
		});
		
		
		getContentPane().setBackground(new Color(255,255,255));

    	setComponents();
		
		setResizable(false);
		setSize(400, 230);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		
		setLocation((dim.width - getWidth()) / 2, (dim.height - getHeight()) / 2);
		
		show();
	}
	
	public void setComponents(){
		//color
		Color blueCm = new Color(0,63,125);

		
	    Class clss = Updater.class;
	    
		//icon
		URL icon = clss.getResource("images/cmaptools.gif");
		setIconImage(new ImageIcon(icon).getImage());
		getContentPane().setLayout(new GridBagLayout());


		_okBtn = new JButton(OK_BUTTON);
		_okBtn.setFont( new Font("Tahoma", Font.BOLD, 11));
		_okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});

		_label = new JLabel("Please wait ...");
		_label.setForeground(blueCm);
		_label.setFont(new Font("Tahoma",Font.BOLD,13));
		
        GridBagConstraints constraints = new GridBagConstraints();


        URL urlLogo = clss.getResource("images/logo.jpg");
        ImageIcon iconLogo = new ImageIcon(urlLogo);
		JLabel labelImg = new JLabel(iconLogo);


		//Logo
        constraints.gridx = 0;
        constraints.gridy = 0;  
        constraints.insets = new Insets(10, 0, 0, 0);
        getContentPane().add(labelImg, constraints);

        //Label Please wait
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 0.0D;
        constraints.weighty = 0.0D;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.insets = new Insets(5, 0, 0, 0);
        getContentPane().add(_label, constraints);

		// The wide left and right insets keep the progress bar narrower than the window. Row 2 is
		// left empty, so the bar sits in row 3 and the button in row 4.
		constraints.insets = new Insets(10, 80, 13, 80);

		//Bar
		_progressBar = new JProgressBar(0,100);
		_progressBar.setForeground(new Color(0,70,141));
		_progressBar.setVisible(true);
		_progressBar.setValue(0);
		_progressBar.setStringPainted(true);
		_progressBar.setPreferredSize(new Dimension(10,100));
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0D;
		constraints.weighty = 1.0D;
		constraints.gridy = 3;
		getContentPane().add(_progressBar, constraints);

		constraints.fill = GridBagConstraints.CENTER;

		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0D;
		constraints.weighty = 0.0D;
		constraints.gridy = 4;
		
		// The button stays hidden until setFinished shows it in manual mode.
		_okBtn.setVisible(false);
		constraints.insets = new Insets(10, 13, 13, 13);
		getContentPane().add(_okBtn, constraints);

	}
	
	/**
	 * Integer percentage of _size, rounded down. For example, with _size 800, value 200 gives
	 * 20000/800 = 25.
	 */
	public int getPorcent(int value){
		return (value * 100) / (_size);
	}
	
	public void setFinished(){
		_finished = true;
		_progressBar.setValue(_progressBar.getMaximum());		
		// Auto mode exits the JVM on both paths, even if the launch fails.
		if (_isAuto){

			try {	
				

				File file = new File(_exe);
				String exeFile = file.getAbsolutePath();
				
				// For a ".app" bundle found relative to the working directory, this runs the
				// bundle's inner executable, e.g. "Foo.app" becomes "Foo.app/Contents/MacOS/Foo".
				// Otherwise it runs the absolute path of the file name.
				if (file.exists() && _exe.endsWith(".app")){
					exeFile = _exe + "/Contents/MacOS/" + _exe.substring(0, _exe.indexOf(".app"));
				}	
				Runtime.getRuntime().exec(new String[] {exeFile});
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(0);
			}
		}
		else{
            // window already hidden by the user: nothing left to show
			
			if (!isShowing()) {
				System.exit(0);
			}
			_label.setText("Update completed");
			_okBtn.setVisible(true);
		}
	}

	/**
	 * Advances by one unit; the other overload advances by a given amount. Both add to the same
	 * running total.
	 */
	public void setBar(){
		_countBar++;
		_progressBar.setValue(getPorcent(_countBar));
	}
	
	public void setBar(int size){
		_countBar = _countBar + size;
		_progressBar.setValue(getPorcent(_countBar));
	}
	
	/**
	 * Demonstration run with 800 steps, each delayed by an empty busy loop.
	 */
	public static void main(String[] args){
		
		int max = 800;
		UpdaterDlg ud = new UpdaterDlg(max);
		
		for(int i=0; i< max;i++){
			
			for(int j=0; j<10000000;j++){
			}
			
			ud.setBar();
		}
		ud.setFinished();
	}
	
	public  boolean _isAuto = false;
	public String _exe;
	
	private boolean _finished = false;
	public  int _size;
	private JButton _okBtn;
	private JLabel _label;
	/**
	 * Running total of progress units, compared against _size.
	 */
	private int _countBar = 0;
	public JProgressBar _progressBar;

	public static final String PROPERTIES_FILE_MAC = "CmapTools - Check for Updates.app/Contents/Resources/product.app.pu.properties";
	public static final String APP_NAME = "powerupdate.app.product.name";
	public static final String APP_MODE = "powerupdate.app.ui.mode";
	public static final String APP_EXE = "powerupdate.app.launch.on.exit.file";	
	
	
	public static final String TITLE_UPDATING = "Updating";
	public static final String OK_BUTTON = "OK";
	public static final String _modeAuto = "WHISPER"; 

}
