/*
 * Builds and drives the app's side menu: rows come from the server-sent MobileSideMenu list when
 * it has entries, else from a fixed default list, and MenuHelper decides which rows the current
 * user may see. reloadMenu fills menuItems, then populateMenu and applyMenuItems prune it so that
 * index i of menuItems matches row i of the helper. The adapter and the click handler read a row
 * from menuItems when its position falls inside that list, and from the helper otherwise.
 * getMenuFragment maps a menu type to the screen it opens, and currentTab holds the checked row
 * across reloads and saved state.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.L;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.fragments.activities.ActivityMainFragment;
import hk.ralteto.schoolinkdev.fragments.albums.AlbumGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMainFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.UserCommentsFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.parent.ParentSelectStudentListFragment;
import hk.ralteto.schoolinkdev.fragments.eca.ECAFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.messages.SendMessageSelectFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.parenting.ParentingMainFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.spe.SPEFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.fragments.sticker.StickerWebFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.fragments.webview.CustomMenuPageFragment;
import hk.ralteto.schoolinkdev.helpers.MenuHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MenuListFragment extends BaseListFragment {

	/**
	 * Shared by reference with MenuAdapter, so the clear and addAll in reloadMenu show up in the
	 * list after notifyDataSetChanged; after applyMenuItems it holds only the items that produced
	 * a row.
	 */
	protected ArrayList<MobileSideMenu> menuItems = new ArrayList<MobileSideMenu>();
	protected MenuAdapter menuAdapter;
	protected MenuHelper menuHelper;

	/**
	 * Position of the checked row; reset to 0 on logout and saved under "currentTab".
	 */
	public int currentTab = 0;

	private DisplayImageOptions imageOptions;

	public ImageButton ralteToMenuButton;

	public MenuListFragment() {
		ImageLoader.getInstance();
	}

	/**
	 * Precondition: the host activity is a MainActivity, or the cast throws.
	 */
	private void logoutAndHideProgress() {
		hideProgress();
		((MainActivity) getActivity()).forceLogout();
	}

	protected void showLogoutConfirm() {
		UIHelpers.showConfirmDialog(getActivity(), R.string.logout_title, R.string.logout_message, new Runnable() {
			@Override
			public void run() {

				showProgress();

				// Both callbacks log out, so a failed device unregistration never blocks logout,
				// and the progress shown just before is hidden in either case.
				AppManager.unregisterUserDevice(SystemHelper.getUdid(getActivity()), new AppManager.CompletionCallback() {

					@Override
					public void onSuccess() {
						logoutAndHideProgress();
					}

					@Override
					public void onFailure() {
						logoutAndHideProgress();
					}
				});
			}
		});
	}

	/**
	 * Only redraws the rows; unlike reloadMenu it does not rebuild the helper's rows or the item
	 * list.
	 */
	public void refreshMenu() {
		menuAdapter.notifyDataSetChanged();
	}

	protected void reloadMenu() {
		// Order matters: the items are replaced first, then populateMenu rebuilds the helper's
		// rows and may drop items, and only then is the adapter told to redraw.
		menuItems.clear();
		menuItems.addAll(MobileSideMenu.getAllMenuItems());
		populateMenu();
		menuAdapter.notifyDataSetChanged();

		menuHelper.checkFacebook();
		menuHelper.checkRalteToButton();

		// Re-applies the highlight at currentTab after the rows are rebuilt.
		getListView().setItemChecked(currentTab, true);
	}

	protected void populateMenu() {

		// Rows are rebuilt from scratch each time; applyMenuItems relies on the helper starting at
		// size 0 for its offset count.
		menuHelper.clearMenu();

		// An empty server list selects the fixed default order below; menuItems then stays empty,
		// so every row and every click is resolved through the helper by position.
		if (menuItems.size() > 0)
			applyMenuItems();
		else {
			menuHelper.checkHomePage();
			menuHelper.checkSendMessage();
			menuHelper.checkAttendance();
			menuHelper.checkPayment();
			menuHelper.checkCalendar();

			menuHelper.checkLeave();
			menuHelper.checkLeaveRecords();
			menuHelper.checkHomework();
			menuHelper.checkTeacherLeave();
			menuHelper.checkCourse();
			menuHelper.checkBooking();
			menuHelper.checkPortfolio();
			menuHelper.checkEmergency();
			menuHelper.checkECA();
			menuHelper.checkSPE();
			menuHelper.checkSchedule();
			menuHelper.checkActivity();
			menuHelper.checkStamp();
			menuHelper.checkParenting();
			menuHelper.checkPhotoAlbum();

			menuHelper.checkAbout();
			menuHelper.checkContact();
			menuHelper.checkSticker();
			menuHelper.checkPages();

			menuHelper.checkSetting();
			menuHelper.checkLogout();
		}
	}

	/**
	 * Walks the server items in order, lets each one's check add a helper row when the user may
	 * see it, then deletes the items that added none, so both lists share indices. Example: items
	 * A, B, C where only B is refused: after A the size is 1 and offset goes from 0 to 1; after B
	 * the size is still 1, equal to offset, so index 1 is recorded; after C the size is 2 and
	 * offset becomes 2; B is then removed. Setting and logout rows are appended last, past the end
	 * of menuItems.
	 */
	public void applyMenuItems() {

		AppUser defaultUser = AppUser.getDefaultUser();

		ArrayList<Integer> revertIndexList = new ArrayList<Integer>();

		// Number of rows added so far, compared against the helper size after each item.
		int offset = 0;

		for (int i = 0; i < menuItems.size(); i++) {
			MobileSideMenu menuItem = menuItems.get(i);

			switch (menuItem.menuType) {
			case MenuHelper.TYPE_ABOUT:
				menuHelper.checkAbout();
				break;
			case MenuHelper.TYPE_PAGE:
				menuHelper.addPage(menuItem, i);
				break;
			case MenuHelper.TYPE_MESSAGES:
				menuHelper.checkSendMessage();
				break;
			case MenuHelper.TYPE_SEND_MESSAGE:
				menuHelper.checkSendMessageSelect();
				break;
			case MenuHelper.TYPE_FACEBOOK:
				menuHelper.addFacebook(menuItem);
				break;
			case MenuHelper.TYPE_HOME:
				menuHelper.checkHomePage();
				break;
			case MenuHelper.TYPE_PHOTO_ALBUM:
				menuHelper.checkPhotoAlbum();
				break;
			case MenuHelper.TYPE_CALENDAR:
				menuHelper.checkCalendar();
				break;
			case 257:
			case MenuHelper.TYPE_ATTENDANCE:
				menuHelper.checkAttendance();
				break;
			case MenuHelper.TYPE_CONTACT:
				menuHelper.checkContact();
				break;
			case MenuHelper.TYPE_STICKER:
				menuHelper.checkSticker();
				break;
			case MenuHelper.TYPE_PAYMENT:
				menuHelper.checkPayment();
				break;
			case 2228224:
				// A custom menu shows only when its allowed user types resolve to one type and
				// that type's ID equals the default user's type ID; otherwise no row is added and
				// the item is dropped.
				AppUserTypes userType = AppUserTypes.findByAllPermissions(menuItem.applyUserTypes);
				if (userType != null && defaultUser.userTypeID == userType.typeID)
					menuHelper.addCustomMenu(menuItem);
				break;
			case MenuHelper.TYPE_BOOKING:
				menuHelper.checkBooking();
				break;
			case MenuHelper.TYPE_LEAVE:
				menuHelper.checkLeave();
				break;
			case MenuHelper.TYPE_LEAVE_RECORDS:
				menuHelper.checkLeaveRecords();
				break;
			case MenuHelper.TYPE_HOMEWORK:
				menuHelper.checkHomework();
				break;
			case MenuHelper.TYPE_TEACHER_LEAVE:
				menuHelper.checkTeacherLeave();
				break;
			case MenuHelper.TYPE_COURSE:
				menuHelper.checkCourse();
				break;
			case MenuHelper.TYPE_ECA:
				menuHelper.checkECA();
				break;
			case MenuHelper.TYPE_SPE:
				menuHelper.checkSPE();
				break;
			case MenuHelper.TYPE_SCHEDULE:
				menuHelper.checkSchedule();
				break;
			case MenuHelper.TYPE_PARENTING:
				menuHelper.checkParenting();
				break;
			case MenuHelper.TYPE_PORTFOLIO:
				menuHelper.checkPortfolio();
				break;
			case MenuHelper.TYPE_EMERGENCY:
				menuHelper.checkEmergency();
				break;
			case MenuHelper.TYPE_STAMP:
				menuHelper.checkStamp();
				break;
			case MenuHelper.TYPE_ACTIVITY:
				menuHelper.checkActivity();
				break;
			}
			// the helper added no row for this item, so it is dropped below
			if (offset == menuHelper.getSize())
				revertIndexList.add(i);
			else
				offset++;
		}

		// Removes from the highest index down so the earlier recorded indices stay valid; the
		// (int) cast picks remove(int index) rather than remove(Object).
		for (int i = revertIndexList.size() - 1; i >= 0; i--)
			menuItems.remove((int) revertIndexList.get(i));

		// These rows sit after the server items, so clicks on them fall through to
		// menuHelper.getValue.
		menuHelper.checkSetting();
		menuHelper.checkLogout();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Icons are cached on disk but not in memory, and EXIF orientation is applied when
		// decoding; the image library's own logging is turned off.
		DisplayImageOptions.Builder ib = new DisplayImageOptions.Builder();
		ib.cacheInMemory(false);
		ib.cacheOnDisk(true);
		ib.considerExifParams(true);
		imageOptions = ib.build();
		L.writeLogs(false);

		ralteToMenuButton = (ImageButton) getActivity().findViewById(R.id.ralteToMenuButton);

		// The helper and adapter are created here, so reloadMenu and refreshMenu must not run
		// before this point.
		menuHelper = new MenuHelper(application, this);
		menuAdapter = new MenuAdapter(getActivity(), menuHelper, menuItems, imageOptions);

		setListAdapter(menuAdapter);
		// Restores the row checked before recreation; reloadMenu applies it to the list.
		if (savedInstanceState != null)
			currentTab = savedInstanceState.getInt("currentTab");
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent; the fragment framework attaches the returned view.
		View view = inflater.inflate(R.layout.list_menu, null);

		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		MobileSideMenu menuItem = null;

		int menuType;

		// Positions inside menuItems come from server items, which also supply the item needed by
		// custom and page screens; later positions (the defaults, or the trailing setting and
		// logout rows) are looked up by position in the helper with a null item.
		if (menuItems.size() > 0 && position < menuItems.size()) {
			menuItem = menuItems.get(position);
			menuType = menuItem.menuType;
		} else
			menuType = menuHelper.getValue(position);

		// Logout opens no screen; it asks for confirmation and moves the highlight back to the
		// first row.
		if (menuType == MenuHelper.TYPE_LOGOUT) {
			showLogoutConfirm();
			l.setItemChecked(0, true);
			currentTab = 0;
			return;
		}

		Fragment fragment = getMenuFragment(menuType, menuItem);

		if (fragment != null)
			switchFragment(fragment);

		l.setItemChecked(position, true);

		currentTab = position;

		// Only the messages screen shows the tab bar; every other choice hides it.
		if (menuType == MenuHelper.TYPE_MESSAGES)
			showTab();
		else
			hideTab();
	}

	/**
	 * The screen a menu type opens, for a side menu row and for a Home grid tile of the same type;
	 * null when it opens none. A page not opened in the app goes to an external viewer here.
	 */
	public Fragment getMenuFragment(int menuType, MobileSideMenu menuItem) {

		// Stays null for types with no case here, and for pages handed to an external viewer.
		Fragment fragment = null;

		CustomerInfo config = application.getCustomerInfo();

		switch (menuType) {
		case MenuHelper.TYPE_MESSAGES:
			fragment = new MainFragment();
			break;
		case MenuHelper.TYPE_ABOUT:
			fragment = new AboutSchoolFragment();
			break;
		case MenuHelper.TYPE_SETTING:
			fragment = new SettingsFragment();
			break;
		case MenuHelper.TYPE_SEND_MESSAGE:
			fragment = new SendMessageSelectFragment();
			break;
		case MenuHelper.TYPE_FACEBOOK:
			fragment = new FacebookFragment();
			Bundle bundle = new Bundle();
			bundle.putString("FB_URL", menuHelper.getFacebookLink());
			fragment.setArguments(bundle);
			break;
		case MenuHelper.TYPE_COURSE:
			// A user with related users picks a student first; otherwise the course screen opens
			// directly. Portfolio below follows the same rule.
			if (AppUser.getRelatedUsers().size() > 0)
				fragment = new ParentSelectStudentListFragment();
			else
				fragment = new CourseMainFragment();

			break;
		case MenuHelper.TYPE_HOME:
			fragment = new AppMenuFragment();
			break;
		case MenuHelper.TYPE_CALENDAR:
			// Only the exact value "upload" selects the uploaded calendar; any other value uses
			// the web calendar, and a null calendarType would throw here.
			if (config.calendarType.equals("upload")) {
				fragment = new CalendarMainFragment();
			} else {
				fragment = new CalendarWebFragment();
			}
			break;
		case MenuHelper.TYPE_PHOTO_ALBUM:
			if (config.albumShowFoldersInApp)
				fragment = new FolderGridFragment();
			else
				fragment = new AlbumGridFragment();
			break;
		case MenuHelper.TYPE_CONTACT:
			// Contact type 0 opens the comments screen; any other value opens the contact records.
			if (config.contactModuleType == 0)
				fragment = new UserCommentsFragment();
			else
				fragment = new ContactRecordMainFragment();
			break;
		case MenuHelper.TYPE_STICKER:
			fragment = new StickerWebFragment();
			break;
		case MenuHelper.TYPE_PAYMENT:
			fragment = new PaymentMainFragment();
			break;
		case 2228224:
			fragment = CustomMenuPageFragment.newInstance(menuItem);
			break;
		case MenuHelper.TYPE_ATTENDANCE:
			fragment = new AttendanceMainFragment();
			break;
		// Shares the attendance check with TYPE_ATTENDANCE in applyMenuItems, but opens the
		// check-in records screen.
		case 257:
			fragment = new CheckInRecordsFragment();
			break;
		case MenuHelper.TYPE_BOOKING:
			fragment = new BookingMainFragment();
			break;
		case MenuHelper.TYPE_LEAVE:
		// Both leave types open the same web screen.
		case MenuHelper.TYPE_LEAVE_RECORDS:
			fragment = new LeaveApplicationWebFragment();
			break;
		case MenuHelper.TYPE_HOMEWORK:
			fragment = new HomeworkMainFragment();
			break;
		case MenuHelper.TYPE_TEACHER_LEAVE:
			fragment = new TeacherLeaveMainFragment();
			break;
		case MenuHelper.TYPE_PORTFOLIO:
			if (AppUser.getRelatedUsers().size() > 0) {
				fragment = new ParentSelectStudentFragment();
			} else
				fragment = new PortfolioMainFragment();
			break;
		case MenuHelper.TYPE_SCHEDULE:
			fragment = new ScheduleMainFragment();
			break;
		case MenuHelper.TYPE_EMERGENCY:
			fragment = new EmergencyMainFragment();
			break;
		case MenuHelper.TYPE_ECA:
			fragment = new ECAFragment();
			break;
		case MenuHelper.TYPE_SPE:
			fragment = new SPEFragment();
			break;
		case MenuHelper.TYPE_STAMP:
			fragment = new StampMainFragment();
			break;
		case MenuHelper.TYPE_ACTIVITY:
			fragment = new ActivityMainFragment();
			break;
		case MenuHelper.TYPE_PARENTING:
			fragment = new ParentingMainFragment();
			break;
		}

		// Page types are recognised by their upper bits rather than by a case: shifting right by
		// eight must give 256. With a server item the page is found by its pageID; otherwise the
		// offset from TYPE_PAGE indexes the helper's page list, so TYPE_PAGE + 2 picks the third
		// page.
		if (menuType >> 8 == 256) {

			Pages page;

			if (menuItem != null)
				page = Pages.findPage(menuItem.pageID);
			else
				page = menuHelper.getPages().get(menuType - MenuHelper.TYPE_PAGE);

			// A page with sub pages opens a list of them; otherwise an in-app page opens
			// PagesFragment, and any other page is handed to an external viewer while fragment is
			// left unset.
			if (Pages.findSubPages(page.pageID).size() > 0) {
				fragment = new PageListFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("parentPageID", page.pageID);
				fragment.setArguments(bundle);
			} else if (page.openInApp) {
				fragment = new PagesFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("pageID", page.pageID);
				fragment.setArguments(bundle);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink())));
			}
		}

		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs only with a logged-in default user. The menu is built at once from stored items,
		// then refreshed from the server; the second reload is posted to the UI thread, and on
		// failure the stored menu stays.
		if (AppUser.getDefaultUser() != null) {
			reloadMenu();

			AppManager.loadMobileSideMenu(new AppManager.CompletionCallback() {

				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reloadMenu();
						}
					});
				}

				@Override
				public void onFailure() {
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTab", currentTab);
	}

	/**
	 * Static and holding only weak references, so it keeps no hard link to the activity or the
	 * fragment's objects.
	 */
	private static class MenuAdapter extends BaseAdapter {

		private WeakReference<ArrayList<MobileSideMenu>> menuItemsRef;
		private WeakReference<MenuHelper> menuHelperRef;
		private WeakReference<Activity> activityRef;
		private WeakReference<DisplayImageOptions> imageOptionsRef;
		private ImageLoader imageLoader = ImageLoader.getInstance();

		public MenuAdapter(Activity a, MenuHelper menuHelper, ArrayList<MobileSideMenu> menuItems, DisplayImageOptions imageOptions) {
			activityRef = new WeakReference<Activity>(a);
			menuHelperRef = new WeakReference<MenuHelper>(menuHelper);
			menuItemsRef = new WeakReference<ArrayList<MobileSideMenu>>(menuItems);
			imageOptionsRef = new WeakReference<DisplayImageOptions>(imageOptions);
		}

		@Override
		public int getCount() {
			// Counts helper rows, not menuItems, since the default menu and the trailing setting
			// and logout rows live only in the helper.
			return menuHelperRef.get().getSize();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Object menuText;
			Object menuIconPathOrResID;

			ArrayList<MobileSideMenu> menuItems = menuItemsRef.get();

			// Same split as onListItemClick: server items give a title and an icon path, while
			// helper rows may give string resource IDs and drawable IDs.
			if (menuItems.size() > 0 && position < menuItems.size()) {
				MobileSideMenu menuItem = menuItems.get(position);
				menuText = menuItem.getTitle();
				menuIconPathOrResID = menuItem.menuIcon;
			} else {
				menuText = menuHelperRef.get().getMenu(position);
				menuIconPathOrResID = menuHelperRef.get().getIcon(position);
			}

			View v;

			if (convertView == null) {
				LayoutInflater inflater = activityRef.get().getLayoutInflater();
				v = inflater.inflate(R.layout.listitem_menu, null, false);
			} else
				v = convertView;

			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			// The text is either a literal String or a string resource ID.
			if (menuText instanceof String)
				tv.setText((String) menuText);
			else
				tv.setText(activityRef.get().getString((Integer) menuText));

			// With a null icon the ImageView is left as it is. An Integer is a drawable resource;
			// a String is a server path turned into an absolute URL and loaded with the
			// disk-caching options.
			if (menuIconPathOrResID != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.menuIcon);
				if (menuIconPathOrResID instanceof Integer)
					iv.setImageResource((Integer) menuIconPathOrResID);
				else
					imageLoader.displayImage(APIHttpClient.getAbsoluteUrl((String) menuIconPathOrResID), iv, imageOptionsRef.get());
			}

			return v;
		}

	}
}
