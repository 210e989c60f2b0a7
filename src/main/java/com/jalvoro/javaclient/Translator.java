/*
 * Records the translatable texts of Swing and AWT container trees and applies Localizer
 * translations to them. register walks a root once with collectEntries and stores the resulting
 * TranslationEntry list under that root. refresh reuses the stored list or collects a fresh one
 * that is not stored, and translateAll applies every stored list. Labels, buttons, titles, tabs
 * and columns are translated from the text captured at collection time. Combo box items are read
 * and translated only when translations are applied.
 */
package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Translator{
	/**
	 * Keys are root containers and values are the Vector of entries collected for each root;
	 * LinkedHashMap makes translateAll follow registration order.
	 */
	Map registry = new LinkedHashMap();
	

	/**
	 * A depth-first walk that appends one entry per labelled item; an exception is printed and
	 * ends the walk of the current container level, keeping entries already added.
	 */
	private  void collectEntries(Container container,Vector collected){
		int i;
		Component[] comps;
		TranslationEntry entry;
	
		try{
			// first add the title of the frame/dialog
			String title = null;

			if(container instanceof Frame)
				title =((Frame)container).getTitle();
			else if(container instanceof Dialog)
				title=((Dialog)container).getTitle();
			// Frames and dialogs add their title as an entry that points to the window itself.
			if(title != null){
				entry = new TranslationEntry(this);
				entry.component = container;
				entry.text = title;
				collected.add(entry);
			}
	
			comps=container.getComponents();
			// A JMenu's items live in its popup, so getMenuComponents replaces the direct
			// children.
			if( container instanceof JMenu ){
				comps=((JMenu)container).getMenuComponents();
			}
			for(i=0;i<comps.length;i++){
				if(comps[i] instanceof JLabel){
					entry= new TranslationEntry(this);
					entry.component = comps[i];
					entry.text = ((JLabel)comps[i]).getText();
					collected.add(entry);
				}else if( comps[i] instanceof AbstractButton  ){
					entry= new TranslationEntry(this);
					entry.component = comps[i];
					entry.text = ((AbstractButton)comps[i]).getText();
					entry.tooltip = ((AbstractButton)comps[i]).getToolTipText();
					collected.add(entry);
				}else if( comps[i] instanceof JComboBox  ){
					entry= new TranslationEntry(this);
					entry.component = comps[i];
					entry.text = "combo";/// Any non null value is ok
					collected.add(entry);
				}else if( comps[i] instanceof JTable){
					JTable table = (JTable)comps[i];
					TableColumnModel columeModel = table.getColumnModel();
					TableColumn column;
					int nCoumns=  columeModel.	getColumnCount();
					int k;
					// Adds one entry per column that points to the TableColumn; a header value
					// that is not a string leaves text null, so isTranslatable skips it.
					for(k=0; k < nCoumns; k++){
						column = columeModel.getColumn(k);
						entry = new TranslationEntry(this);
						entry.component = column;
						Object obj = column.getHeaderValue();
						if(obj instanceof  String){
							entry.text = (String)obj;
						}
						collected.add(entry);
					}
				}else if( comps[i] instanceof JTabbedPane  ){
					JTabbedPane tabPane = (JTabbedPane)comps[i];
					int k;
					// Each tab gets its own entry on the same pane, told apart by tabIndex.
					for(k=0; k < tabPane.getTabCount();k++){
						entry= new TranslationEntry(this);
						entry.component = tabPane;
						entry.text = tabPane.getTitleAt(k);
						entry.tabIndex = k;
						collected.add(entry);
					}
					// We have to deal with all the components in the tabbed pane too
					collectEntries((Container)comps[i],collected);
				}else if( comps[i] instanceof JPanel  ||  comps[i] instanceof JScrollPane){
					Border border=null;
					if( comps[i] instanceof JPanel  ){
						border = ((JPanel)comps[i]).getBorder();
					}else if(  comps[i] instanceof JScrollPane ){
						border = ((JScrollPane)comps[i]).getBorder();
					}
					// A titled border of a panel or scroll pane becomes its own entry pointing to
					// the border object, and the children are still walked.
					if(border instanceof TitledBorder){
						TranslationEntry opanelEntry;
						opanelEntry= new TranslationEntry(this);
						opanelEntry.component = border;
						opanelEntry.text = ((TitledBorder)border).getTitle();
						collected.add(opanelEntry);
					}
					collectEntries((Container)comps[i],collected);
				}else if(comps[i] instanceof Container){
					// Other containers are only descended into, and leaf components of other types
					// are ignored.
					collectEntries((Container)comps[i],collected);
				}
			}
		}catch(Exception e){
			System.out.println(e);
		}
	}


	/**
	 * Registering the same root again replaces its earlier list.
	 */
	public  void register(Container root){
			Vector collected = new Vector();
			collectEntries(root,collected);
			registry.put(root,collected);
	}

	public  void unregister(Container root){
		registry.remove(root);
	}

 	
	public void refresh(Container root){
		// We can avoid creating the vector in the most common
		// refresh case. We could do something better than allocating
			// a vector when lookup fails.
			Vector collected = (Vector)registry.get(root);
			// A root that was never registered is collected on every call and not stored, so its
			// entries match the current tree.
			if( collected == null ){
				collected = new Vector();
				collectEntries(root,collected);	
			}
			applyTranslations(collected);
	}
	
	/**
	 * Null, empty, a single space and a single period count as non-text and are left unchanged.
	 */
	private boolean isTranslatable(String str){
		if(str == null || str.equals("") || str.equals(" ")|| str.equals(".")){
			return false;
		}else{
			return true;
		}
	}
	
	void applyTranslations(Vector collected){
		int i,len;
		TranslationEntry entry;
		
		// An exception on any entry ends the loop silently, leaving the remaining entries
		// untranslated.
		try{
			len = collected.size();
			for(i=0; i<len; i++){
				entry = (TranslationEntry)collected.get(i);
				if( entry.component instanceof JComboBox){
			     JComboBox combo = (JComboBox)entry.component ;
					int k;
					int nItems =  combo.getItemCount();
					// Item listeners are detached while items are swapped so they get no events,
					// then restored in order with the earlier selection index.
					ItemListener[] itemListeners = combo.getItemListeners();
					int selection = combo.getSelectedIndex();
					for(k=0; k < itemListeners.length; k++){
						combo.removeItemListener(itemListeners[k]);
					}
					for(k=0; k < nItems;  k++){
						Object value = combo.getItemAt(k);
						if( value instanceof String){
							String transStr = Localizer.getInstance().translate((String)value);
							// Each item is removed and reinserted at the same index, so the item
							// count and positions stay the same throughout the loop.
							combo.removeItemAt(k);
							combo.insertItemAt(transStr, k);
						}
					}
					combo.setSelectedIndex(selection);
					for(k=0; k < itemListeners.length; k++){
						combo.addItemListener(itemListeners[k]);
					}
				}else{
					boolean transFlag = false;
					String actionStr = null;
					String toolTipStr =null;
					// transFlag records whether the text or the tooltip was translatable; if
					// neither was, the component is left untouched.
					if(isTranslatable(entry.text)){
						actionStr = Localizer.getInstance().translate(entry.text);
						transFlag = true;
					}
					if(isTranslatable(entry.tooltip)){
						toolTipStr = Localizer.getInstance().translate(entry.tooltip);
						transFlag = true;
					}
					if(transFlag){
						if( entry.component instanceof JLabel){
							((JLabel)entry.component).setText(actionStr);
						}else if( entry.component instanceof AbstractButton ){
							// A button with untranslatable text keeps its text but still has its
							// tooltip set, and that tooltip is null when it was not translatable.
							if( actionStr != null ){
								((AbstractButton)entry.component).setText(actionStr);
							}
							((AbstractButton)entry.component).setToolTipText(toolTipStr);					
						}else if( entry.component instanceof JTabbedPane ){
							((JTabbedPane)entry.component).setTitleAt(entry.tabIndex,actionStr);
						}else if(entry.component instanceof TitledBorder){	
							((TitledBorder)entry.component ).setTitle(actionStr);
						}else if(entry.component instanceof TableColumn){
							// Only string headers are replaced; any other header value is put back
							// as it was.
							Object obj  = ((TableColumn)entry.component).getHeaderValue();
							if(obj instanceof  String){
								obj = actionStr;
							}
							((TableColumn)entry.component).setHeaderValue(obj );
						}else if(entry.component instanceof Frame){
							((Frame)entry.component).setTitle(actionStr);
						}else if(entry.component instanceof Dialog){
							((Dialog)entry.component).setTitle(actionStr);
                		}else if(entry.component instanceof Dialog){
							((Dialog)entry.component).setTitle(actionStr);
						}						
					}
				}
			}
		}catch(Exception e){
		}
	}
	/**
	 * Applies every registered list in registration order.
	 */
	public  void translateAll(){
		Iterator itr = registry.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry entry = (Map.Entry)itr.next();
			entry.getKey();
			applyTranslations((Vector)entry.getValue());
		}
	}
}
