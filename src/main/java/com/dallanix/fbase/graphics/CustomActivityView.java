/*
 * Builds the activity's screen from the custom_activity_view layout, wrapped in a CustomLayout
 * that owns the sliding side menu, and sets it as the content view of the context, which is cast
 * to Activity throughout. The constructor calls onCreate, so inflation and view lookup finish
 * before any subclass field initializers run. Subclasses fill the screen through the two abstract
 * hooks, reached via run and loadTheMainViews. setupSideMenu fills filterOptions, which both
 * setSelectedFilterBackground overloads read. showLongPressedMenu and hideLongPressedMenu rebuild
 * and clear the same menuView container.
 */
package com.dallanix.fbase.graphics;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallanix.fbase.ListFiles;
import com.dallanix.fbase.R;

import java.util.ArrayList;

public abstract class CustomActivityView {

	/**
	 * Root view created in onCreate; side-menu toggling and its state are delegated to it.
	 */
	private CustomLayout mainLayout;
	
	/**
	 * Cast to Activity for inflating, setContentView and every findViewById, so it must be an
	 * Activity; the separate activity field goes to CustomLayout and inflates the side menu.
	 */
	private Context context;
	private Activity activity;
	RelativeLayout header, searchHeader, details, otherViews, mainViews;
	ScrollView scrollMainView;
	HorizontalScrollView menuScrollView;
	LinearLayout unScrollMainView, menuView, sideMenu;
	/**
	 * The container found in this view's own activity.
	 */
	LinearLayout scrollViewsContainer;
	ProgressBar loadingBar;
	ImageView iconImg;
	TextView detailsTxtView, appName, picFilter, docFilter, musicFilter, vidsFilter, noFilter;
	ImageButton menuIcon, newFolderBtn, shareBtn, searchBtn;
	EditText searchBar;
	/**
	 * Slots 0 to 4 hold the no-filter, documents, videos, music and pictures options in that
	 * order, and stay null until setupSideMenu runs.
	 */
	TextView[] filterOptions = new TextView[5];
	
	/**
	 * Picks which container getMainLayout returns and whether the scroll views are hidden.
	 */
	private boolean isScrollable;
	
	public CustomActivityView(boolean isSrollable,Activity activity,Context context)
	{
		this.isScrollable=isSrollable;
		this.context=context;
		this.activity = activity;
		onCreate();
	}

	public void onCreate(){
		
		// Inflated with no parent, then made the whole content view on the next line.
		mainLayout = (CustomLayout) ((Activity)context).getLayoutInflater().inflate(R.layout.custom_activity_view,null);
		mainLayout.setActivity(activity);
		((Activity)context).setContentView(mainLayout);		
		
		// Must follow setContentView, because the activity's findViewById only searches the
		// installed content view.
		this.initializeTheViews();

	}

	private void initializeTheViews() {
		
		header=(RelativeLayout)((Activity)context).findViewById(R.id.header);
		searchHeader=(RelativeLayout)((Activity)context).findViewById(R.id.search_header);
		details=(RelativeLayout)((Activity)context).findViewById(R.id.details);
		otherViews=(RelativeLayout)((Activity)context).findViewById(R.id.other_views);
		mainViews=(RelativeLayout)((Activity)context).findViewById(R.id.main_views);
		
		sideMenu = (LinearLayout) ((Activity)context).findViewById(R.id.side_menu);
		
		iconImg=(ImageView)((Activity)context).findViewById(R.id.icon_img);
		detailsTxtView=(TextView)((Activity)context).findViewById(R.id.txt_view);
		appName=(TextView)((Activity)context).findViewById(R.id.app_name);
		loadingBar=(ProgressBar)((Activity)context).findViewById(R.id.loading_bar);
		
		scrollMainView=(ScrollView)((Activity)context).findViewById(R.id.scroll_main_view);
		scrollViewsContainer=(LinearLayout)((Activity)context).findViewById(R.id.views_container);
		unScrollMainView=(LinearLayout)((Activity)context).findViewById(R.id.unscroll_main_view);
		
		menuScrollView = (HorizontalScrollView)((Activity)context).findViewById(R.id.selection_menu_scroll);
		menuView=(LinearLayout)((Activity)context).findViewById(R.id.selection_menu);
		shareBtn = (ImageButton)((Activity)context).findViewById(R.id.menu_share);
		searchBtn = (ImageButton)((Activity)context).findViewById(R.id.menu_search);
		menuIcon = (ImageButton)((Activity)context).findViewById(R.id.menu_icon);
		newFolderBtn = (ImageButton)((Activity)context).findViewById(R.id.menu_newfolder);
		searchBar = (EditText)((Activity)context).findViewById(R.id.search_box);
		
		// Only the non-scrollable case changes visibility; the scrollable case keeps the layout's
		// own defaults.
		if(!isScrollable){
			scrollMainView.setVisibility(View.GONE);
			scrollViewsContainer.setVisibility(View.GONE);
			unScrollMainView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Inflates a fresh side-menu layout and returns its eight options in order: no filter,
	 * documents, videos, music, pictures, settings, about, exit. The local sideMenu shadows the
	 * field, so the field is reached as this.sideMenu.
	 */
	public ArrayList<TextView> setupSideMenu()
	{
		View sideMenu = activity.getLayoutInflater().inflate(R.layout.side_menu_layout, null);
		ArrayList<TextView> sideMenuOptions = new ArrayList<TextView>();
		
		noFilter = (TextView) sideMenu.findViewById(R.id.menu_no_filter);
        filterOptions[0] = noFilter;
        sideMenuOptions.add(noFilter);
        
        docFilter = (TextView) sideMenu.findViewById(R.id.menu_filter_docs);
        filterOptions[1] = docFilter;
        sideMenuOptions.add(docFilter);
        
        vidsFilter = (TextView) sideMenu.findViewById(R.id.menu_filter_vids);
        sideMenuOptions.add(vidsFilter);
        filterOptions[2] = vidsFilter;
        
        musicFilter = (TextView) sideMenu.findViewById(R.id.menu_filter_musics);
        sideMenuOptions.add(musicFilter);
        filterOptions[3] = musicFilter;
        
        picFilter = (TextView) sideMenu.findViewById(R.id.menu_filter_pics);
        sideMenuOptions.add(picFilter);
        filterOptions[4] = picFilter;
        
        TextView settings = (TextView) sideMenu.findViewById(R.id.menu_settings);
        sideMenuOptions.add(settings);
        
        TextView about = (TextView) sideMenu.findViewById(R.id.menu_about);
        sideMenuOptions.add(about);
        
        TextView exit = (TextView) sideMenu.findViewById(R.id.menu_exit);
        sideMenuOptions.add(exit);
		
        // Appends to the side_menu container, so calling this twice adds a second copy of the
        // options.
        this.sideMenu.addView(sideMenu);
        
		return sideMenuOptions;
	}
	
	/**
	 * Matches by reference: the matching option gets imgbtn_sel_bg and the rest get
	 * imgbtn_selector. If menuOption is not one of the five filters, all five are shown
	 * unselected.
	 */
	public void setSelectedFilterBackground(TextView menuOption){
		
		for(int i=0; i<filterOptions.length; i++){
			if(menuOption == filterOptions[i]){
				filterOptions[i].setBackgroundResource(R.drawable.imgbtn_sel_bg);
			}
			else{
				filterOptions[i].setBackgroundResource(R.drawable.imgbtn_selector);
			}
		}
	}
	
	/**
	 * The i-th fileFilters constant maps to filterOptions[i], so the enum's count and order must
	 * match the array filled in setupSideMenu.
	 */
	public void setSelectedFilterBackground(ListFiles.fileFilters filter){
		for(int i=0; i<ListFiles.fileFilters.values().length; i++){
			if(filter == ListFiles.fileFilters.values()[i]){
				filterOptions[i].setBackgroundResource(R.drawable.imgbtn_sel_bg);
			}
			else{
				filterOptions[i].setBackgroundResource(R.drawable.imgbtn_selector);
			}
		}
	}
	
	/**
	 * Returns the container that subclasses add their content to: views_container when scrollable,
	 * unscroll_main_view otherwise.
	 */
	public  LinearLayout getMainLayout(){
		return isScrollable ? scrollViewsContainer : unScrollMainView ;
	}

	public ViewGroup getRootLayout(){
		return mainLayout;
	}
	
	public void setHeaderTitle(String title){
		appName.setText(title);
	}
	
	/**
	 * Only runs the subclass hook; the order of run versus loadTheMainViews is left to the caller.
	 */
	public void run(){
		
		presetWidgetsCodes();
		
	}
	
	protected abstract void presetWidgetsCodes();
	
	public void loadTheMainViews(){

				setTheWidgets();
	}

	protected abstract void setTheWidgets();
	
	public void showProgress(boolean isShow) {

		if (!isShow) {
			loadingBar.setVisibility(View.GONE);
		} else {
			loadingBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void setDirectoryBarText(String dirStr)
	{
		detailsTxtView.setText(dirStr);
	}
	
	/**
	 * Clears and rebuilds the selection menu each time. The first entry is select-all or
	 * deselect-all. Multiple selection gives 8 entries and a single item gives 10.
	 */
	public LinearLayout showLongPressedMenu(boolean isMultiple,Activity activity,View.OnClickListener listener, boolean isAllSelected){
		menuView.removeAllViews();
		menuScrollView.setVisibility(View.VISIBLE);
		menuView.setVisibility(View.VISIBLE);
		LayoutInflater factory = activity.getLayoutInflater();
		
		String[] titles;
		int[] drawables;
		int[] ids;
		
		int selectAll;
		
		// The first entry selects all, or deselects all once everything is selected.
		if(!isAllSelected)
				selectAll = R.string.select_all;
		else
			selectAll = R.string.deselect_all;
		
		if(isMultiple)
		{
			drawables = new int[] { R.drawable.folder,R.drawable.folder,R.drawable.folder,R.drawable.folder,R.drawable.folder,R.drawable.folder};
			
				titles = new String[] { this.context.getString(selectAll), this.context.getString(R.string.rename_all),this.context.getString(R.string.send_marked),this.context.getString(R.string.copy_move_marked),this.context.getString(R.string.trash_marked),this.context.getString(R.string.delete_marked),this.context.getString(R.string.play_all),this.context.getString(R.string.zipfiles)};
				ids = new int[] { R.id.select_all, R.id.rename,R.id.send_marked,R.id.copy_move_marked,R.id.trash_marked,R.id.delete_marked,R.id.play_all,R.id.zip_all};
		}
		else
		{
			drawables = new int[] { R.drawable.folder,R.drawable.folder,R.drawable.folder,R.drawable.folder,R.drawable.folder,R.drawable.folder,R.drawable.folder,R.drawable.folder,R.drawable.folder};
				titles = new String[] { this.context.getString(selectAll), this.context.getString(R.string.rename),this.context.getString(R.string.delete),this.context.getString(R.string.harsh_del),this.context.getString(R.string.copy_move),this.context.getString(R.string.share),this.context.getString(R.string.details),this.context.getString(R.string.view),this.context.getString(R.string.open_as),this.context.getString(R.string.zipfile)};
				ids = new int[] { R.id.select_all, R.id.rename,R.id.delete,R.id.harsh_del,R.id.copy_move,R.id.share,R.id.details,R.id.view,R.id.open_as,R.id.zip_all};
		}
		
		// The loop is driven by titles, so ids must be at least as long; both arrays have matching
		// lengths, 8 or 10.
		for(int i=0; i<titles.length; i++)
		{
			View menuItem = factory.inflate(R.layout.menu_view, null);
			
			TextView menuTitle=(TextView)menuItem.findViewById(R.id.menu_title);
			
			menuTitle.setText(titles[i]);
			menuItem.setOnClickListener(listener);
			// One listener serves every entry and tells them apart by this view id.
			menuItem.setId(ids[i]);
			
			menuView.addView(menuItem);
		}
		
		return menuView;
	}
	
	/**
	 * CustomLayout.toggleMenu ignores the call while the menu is opening or closing.
	 */
	public void showHideMenu(){
		mainLayout.toggleMenu();
	}
	
	/**
	 * Swaps the details bar and menu icon for the search header, and back.
	 */
	public void showSearchBar(boolean show){
		if(show){
			details.setVisibility(View.GONE);
			menuIcon.setVisibility(View.GONE);
			searchHeader.setVisibility(View.VISIBLE);
		}
		else{
			searchHeader.setVisibility(View.GONE);
			menuIcon.setVisibility(View.VISIBLE);
			details.setVisibility(View.VISIBLE);
		}
	}
	
	public EditText getSearchBox(){
		return searchBar;
	}
	
	/**
	 * Callers that index the list rely on this order: share, menu, new folder, search.
	 */
	public ArrayList<ImageButton> getMenuIcnBtns(){
		ArrayList<ImageButton> btns = new ArrayList<ImageButton>();
		btns.add(shareBtn);
		btns.add(menuIcon);
		btns.add(newFolderBtn);
		btns.add(searchBtn);
		return btns;
	}

	/**
	 * Removing the items here means the next showLongPressedMenu starts from an empty container.
	 */
	public void hideLongPressedMenu() {
		menuView.removeAllViews();
		menuScrollView.setVisibility(View.GONE);
		menuView.setVisibility(View.GONE);
		
	}
	
	public CustomLayout.MenuState getMenuState(){
		return mainLayout.getMenuState();
	}
}
