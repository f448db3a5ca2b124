package dorrito.apph.gui.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

/**
 * A multiple choice dialog
 * 
 */
public class ChooseDialog extends JDialog{

	//-----------------------------------------------------------------
	// Serial
	//-----------------------------------------------------------------
	private static final long serialVersionUID = 1L;
	
	//-----------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int SELECT = 1;
	
    //-----------------------------------------------------------------
    // Variable Declaration
    //-----------------------------------------------------------------
	private int selected = NONE;
	private ButtonGroup group = new ButtonGroup();
	/**
	 * options holds the returned values and optionsShow the labels, paired by index; optionsShow
	 * must be at least as long as options.
	 */
	private String[] options;
    private JRadioButton[] buttons;

    //-----------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------
    public ChooseDialog(JFrame parent, String title, String[] options, String[] optionsShow) {    	
    	super(parent, title, true);
    	//Set selectable Options
    	this.options = options;
    	
    	//Width of Button and Label
    	int w0 = 80;
    	int w1 = 80;
    	//Height
    	int h0 = 20;
    	int h1 = 20;
    	
    	//Set Layout
    	this.setLayout(new GridBagLayout());
        
        //Add Radio buttons and Labels
        GridBagConstraints c = new GridBagConstraints();
        int defAnchor = GridBagConstraints.CENTER;
        int defFill = GridBagConstraints.NONE;
        Insets defInset = new Insets(0,0,0,0);
        
        //Create Radio Buttons
        buttons = new JRadioButton[options.length];
        for(int i=0; i<buttons.length;i++){
        	//Init button
        	buttons[i] = new JRadioButton(optionsShow[i]);
        	
        	//Add buttons to the dialog
        	c = new GridBagConstraints(1,i,2,1,0,0,defAnchor, defFill, defInset,0,0);
        	// The radio buttons span grid columns 1 and 2, so their width w0+w1 lines up over Ok
        	// and Cancel.
        	addToDialog(buttons[i],new Dimension(w0+w1,h0),c);
        	
        	//Add buttons to the group
        	group.add(buttons[i]);
        }
        // The first option is preselected, so options must not be empty, and getSelectedItem then
        // returns a value.
        buttons[0].setSelected(true);
        
        //Add button
        JButton selectButton = new JButton("Ok");
        // Ok sits in row options.length, just below the last radio button, with a 5 px top gap.
        c = new GridBagConstraints(1,options.length,1,1,0,0,defAnchor, defFill, new Insets(5,0,0,0/*tpadding*/),0,0);
        addToDialog(selectButton,new Dimension(w0,h1),c);
        //Add button listener
        selectButton.addActionListener(new ActionListener(){
   		@Override
   			public void actionPerformed(ActionEvent evt){
   				//Close Dialog
   				ChooseDialog.this.dispose();
   				selected = SELECT;
   			}
   		});
        
        //Add cancel Button
        JButton cancelButton = new JButton("Cancel");
        c = new GridBagConstraints(2,options.length,1,1,0,0,defAnchor, defFill, new Insets(5,0,0,0/*tpadding*/),0,0);
        addToDialog(cancelButton,new Dimension(w1,h1),c);
        //Add Cancel button listener
        cancelButton.addActionListener(new ActionListener(){
   		@Override
   			public void actionPerformed(ActionEvent evt){
   				//Close Dialog
   				ChooseDialog.this.dispose();
   				selected = CANCEL;
   			}
   		});
    	// Size grows with the option count, e.g. 3 options give 180 x 130 px (3*20 + 20 + 50).
    	setSize(w0+w1+20,options.length*h0+h1+50/*radiobuttons + tPadding + bSize*/);
    	setResizable(false);
    	// Center selection window
        this.setLocationRelativeTo(parent);
    }
    

	//-----------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------
	/**
	 * Show the "Choose" Dialog and wait for user selection
	 * @return The selected option (NONE, CANCEL or SELECT)
	 */
	public int showChooseDialog(){
		
		// Built as modal, so this blocks until a button disposes the dialog; closing via the
		// window returns NONE.
		selected = NONE;
		setVisible(true);
		
		//Wait for selection
		while(selected == NONE && isVisible());
		
		return selected;
	}
	
	/**
     * Get the selected item
     * @return The selected String
     */
    public String getSelectedItem() {
    	for(int i=0; i<buttons.length; i++){
    		if(buttons[i].isSelected())
    			return options[i];
    	}
    	//This should never happen
    	return null;
    }
    
    /**
     * Setter for the selected Option
     * @param string The String of the option
     */
    public void setSelected(String string){
    	//Find and select option
    	for(int i=0; i<buttons.length; i++){
    		//Check if option is equals
    		if(options[i].equals(string)){
    			//Select corresponding button
    			buttons[i].setSelected(true);
    			// Only the first match is selected; a string not in options leaves the selection
    			// unchanged.
    			break;
    		}
    	}
    }
	
	/**
	 * Adds a component to this dialog
	 * @param comp JComponent to add
	 * @param d Desired dimension
	 * @param c Desired GridBagConstraints of this element
	 */
	private void addToDialog(JComponent comp, Dimension d, GridBagConstraints c){
		// Equal minimum, preferred and maximum sizes keep GridBagLayout from resizing the
		// component.
		comp.setMinimumSize(d);
		comp.setPreferredSize(d);
		comp.setMaximumSize(d);
		this.add(comp, c);
	}
}
