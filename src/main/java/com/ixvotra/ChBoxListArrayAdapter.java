/*
 * Adapts a list of ChBoxListOption items into list rows, each showing a name, optional icons and,
 * outside mode 3, a checkbox. The checked state is mirrored in three places: the item, the row's
 * checkbox and the parallel itemChecked array. getView inflates a row, fills it according to
 * draw_icons, and attaches touch and click listeners that toggle the item's checked state. When
 * exclude is set, checking a box rebuilds every other item as unchecked and calls
 * notifyDataSetChanged, so the rows redraw from the list.
 */
package com.ixvotra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

public class ChBoxListArrayAdapter extends ArrayAdapter<ChBoxListOption>{
	/**
	 * Checked flags indexed by row position, sized once from the list given to the constructor;
	 * the listeners read and write it through the view id, which getView sets to the position.
	 */
	boolean[] itemChecked;
	private 	Context 	c;
    private	int 	id;
    private	List<ChBoxListOption> items;
    /**
     * getView also handles value 3: two icons, no checkbox, and the name split into three text
     * fields.
     */
    int draw_icons = 0;  // 0 - ne, 1 - ikona naujo teksto; 2 - objekto tipo ikona 
    /**
     * When true, checking an item through its checkbox unchecks every other item, giving a single
     * selection.
     */
    boolean exclude = false;

	public ChBoxListArrayAdapter(Context context, int textViewResourceId,  List<ChBoxListOption> objects, int drawIcons, boolean exclude_chbox) 
	{
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
        items = objects;
        // The list is kept by reference, so the replacements the exclude logic makes land in the
        // caller's list.
        itemChecked = new boolean[objects.size()];
        draw_icons = drawIcons;
        exclude = exclude_chbox;
	}


	/**
	 * Reads straight from the stored list; an index outside it throws IndexOutOfBoundsException.
	 */
	public ChBoxListOption getItem(int i){
		 return items.get(i);
	}

	/**
	 * A new row is inflated on every call and convertView is not reused, so the listeners close
	 * over this row's option and this row's checkbox.
	 */
	public View getView(int position, View convertView, ViewGroup parent){
	    RowHolder holder = new RowHolder();

	    final ChBoxListOption o = items.get(position);
	    LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(id, null);

            holder.listItemName = v.findViewById(R.id.textView1);
            // Mode 3 rows have no checkbox, so later code skips all checkbox work when this field
            // is null.
            if(draw_icons != 3){
            	holder.listItemCheckbox = v.findViewById(R.id.checkBox1);            	
            }else{
            	holder.listItemCheckbox = null;
            }
            holder.listIcon = v.findViewById(R.id.imageView1);
            holder.listIcon2 = v.findViewById(R.id.imageView2);

	        if(2 == draw_icons){
		        if(o.getIcon() != null){
		        	holder.listIcon.setImageBitmap(o.getIcon());
		        }else{

		            // Fallback icon from a raw resource, used when the option carries none.
		            InputStream is = c.getResources().openRawResource(R.raw.act_type);
		            Bitmap originalBitmap =  BitmapFactory.decodeStream(is);
		            holder.listIcon.setImageBitmap(originalBitmap);
		        }
	        }else if(1 == draw_icons){
	        	InputStream is = c.getResources().openRawResource(R.raw.def_face_2);
	            Bitmap originalBitmap =  BitmapFactory.decodeStream(is);
	            holder.listIcon.setImageBitmap(originalBitmap);
	        }else if(3 == draw_icons){
		        if(o.getIcon() != null){
		        	holder.listIcon.setImageBitmap(o.getIcon());
		        }else{
		        	holder.listIcon.setImageBitmap(null);
		        }
		        
		        if(o.getIcon2() != null){
		        	holder.listIcon2.setImageBitmap(o.getIcon2());
		        }else{
		        	holder.listIcon2.setImageBitmap(null);
		        }
	        }else{
	        	holder.listIcon.setImageBitmap(null);
	        }

	        if (o != null) {
	        	if(holder.listItemName!= null){
	        		if(draw_icons != 3){
		        		holder.listItemName.setText(o.getName());
		        		// The text view id becomes the row position so that the click listener can
		        		// find the matching flag in itemChecked.
		        		holder.listItemName.setId(position);
		        		itemChecked[position] = o.isChecked();
	                    
		        		/*/estetinis dalykas - tekstą paryskina, kuri eilutė*/
		        		holder.listItemName.setOnTouchListener(new View.OnTouchListener() {
		        			@Override
		        			public boolean onTouch(View view, MotionEvent event) {
		        				switch (event.getAction()) {
		        						case MotionEvent.ACTION_DOWN: {
		        							((View)view.getParent()).setBackgroundColor(Color.argb(255, 25, 39, 59));
		        							break;
		        						}
		        						case MotionEvent.ACTION_UP: {
		        							((View)view.getParent()).setBackgroundColor(Color.argb(255, 10, 24, 45));
		        							break;
		        						}
		        				}
		        				// Returning false leaves the event unconsumed, so the click
		        				// listener below still runs after the highlight change.
		        				return false;

		        			}
		        		});
	        		
	        		//aktivuojasi uz teksto
	                	holder.listItemName.setOnClickListener
	                	(
	                		new View.OnClickListener(){ public void onClick(View v){
	                			((View)v.getParent()).setBackgroundColor(Color.rgb(20, 34, 55));
	                			// The id is the row position set above; each toggle writes the
	                			// option, the checkbox and the flag together so all three agree,
	                			// and this path does not apply the exclude rule.
	                			int id = v.getId();

	                			//virtualus paspaudimas checkboxu
	                			if(!itemChecked[id]){
	                				o.setChecked(true);
	                				holder.listItemCheckbox.setChecked(true);
	                				itemChecked[id] = true;
	                			}else{
	                				o.setChecked(false);
	                				holder.listItemCheckbox.setChecked(false);
	                				itemChecked[id] = false;
	                			}
	                		}
	                		  
	                	});
	                	
	        		}else{
	        			
	        			((TextView)v.findViewById(R.id.textView1)).setText(o.getName().split(":")[0]);
	        			((TextView)v.findViewById(R.id.textView3)).setText(o.getName().split(":")[1]);
	        			((TextView)v.findViewById(R.id.textView4)).setText(o.getName().split(":")[2]);  
	        		}
	        		
	        	}
		        if(holder.listItemCheckbox != null)
		        {
			        	// The checkbox shows the stored state and itemChecked is resynced from the
			        	// option, in case it changed since the last draw.
			        	holder.listItemCheckbox.setChecked(o.isChecked());
			        	itemChecked[position] = o.isChecked();
			        	holder.listItemCheckbox.setId(position);
	        	
	        	
		        	//paspaudtas checkboxas
			        	holder.listItemCheckbox.setOnClickListener( 
	        		          new View.OnClickListener() 
	        		          { public void onClick(View v)
		        		          {
			                		      int id = v.getId();
			                		      
			                		      if(!itemChecked[id]){
			                		    	  o.setChecked(true);
			                		    	  holder.listItemCheckbox.setChecked(true);
			                		    	  itemChecked[id] = true;
			                		    	  
			                		    	  if(exclude){
			                		    	  
				                		    	  // Each other index is replaced in place by a remove
				                		    	  // followed by an add at the same position, so
				                		    	  // indexes and the list size stay the same; each
				                		    	  // replacement is a new unchecked option that keeps
				                		    	  // the name and icon, with null as the last argument.
				                		    	  for(int i = 0; i < items.size(); i++){
				                		    		  if(i != id){
				                		    			  ChBoxListOption item = items.get(i);
				                		    			  items.remove(i);
				                		    			  
				                		    			  items.add(i, new ChBoxListOption(item.getName(), false, item.getIcon(), null));
				                		    			  
				                		    			  items.get(i).setChecked(false);
				                		    			  itemChecked[i] = false;
				                		    		  }
				                		    	  }
				                		    	  // redraws the rows, so they show and act on the new options
				                		    	  notifyDataSetChanged();
			                				}
			                		      }else{
			                		    	  // Unchecking leaves the other rows alone, even when
			                		    	  // exclude is set.
			                		    	  o.setChecked(false);
			                		    	  holder.listItemCheckbox.setChecked(false);
			                		    	  itemChecked[id] = false;
	                				  }
		        				  }  
			        			  });
		        }
		        
	        
	        }
	        return v;}	        
	 
	private class RowHolder {
        TextView listItemName;
        CheckBox listItemCheckbox;
        ImageView listIcon;
        ImageView listIcon2;  // used when draw_icons == 3
    }
}
