/*
 * Lists the installed apps, other than this one, that request the INTERNET permission, and lets
 * the user tick them. On destroy, if anything was clicked, it stores the ticked package names
 * through AppWhitelistStore. Tick state lives in mutable AppEntry objects, which onCreate seeds
 * from the saved set, the click handler flips, and onDestroy reads back. Ticked apps sort first,
 * then apps sort by label.
 */
package com.galsaren.vpn;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaren.app.AppListIds;
import com.galsaren.app.AppListLayouts;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class AppListActivity extends ListActivity
{
	/**
	 * Set by any click, even one that toggles a row back, so the list is rewritten whenever a
	 * click happened.
	 */
	private boolean selectionChanged=false;
	private AppWhitelistStore whitelist;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		this.whitelist=new AppWhitelistStore(this);

		Set<String> checkedIds=whitelist.getPackages();

		PackageManager pm=getPackageManager();
		ArrayAdapter<AppEntry> adapter=new AppListAdapter(this);

		// GET_PERMISSIONS is needed for requestedPermissions to be filled; a package that requests
		// no permissions has null there and is skipped.
		for (PackageInfo pkg: pm.getInstalledPackages(PackageManager.GET_PERMISSIONS))
		{
			if (pkg.packageName.equals(this.getPackageName()))
				continue;

			if (pkg.requestedPermissions==null)
				continue;

			boolean hasInternet=Arrays.asList(pkg.requestedPermissions).contains(android.Manifest.permission.INTERNET);

			if (!hasInternet)
				continue;

			boolean checked=checkedIds.contains(pkg.packageName);
			// The label is loaded here once for sorting; getView loads it again when it draws the
			// row.
			String label=pkg.applicationInfo.loadLabel(pm).toString();
			AppEntry entry=new AppEntry(pkg, checked, label);

			adapter.add(entry);
		}

		adapter.sort(new Comparator<AppEntry>()
		{
			@Override
			public int compare(AppEntry a, AppEntry b)
			{
				// The checked state orders first, for example a checked "Zed" comes before an
				// unchecked "Alpha"; within the same state, String.compareTo is case-sensitive, so
				// uppercase labels come before lowercase ones.
				if (a.checked!=b.checked)
					return a.checked?-1:1;
				else
					return a.label.compareTo(b.label);
			}
		});

		setListAdapter(adapter);
	}

	@Override
	protected void onDestroy()
	{
		if (this.selectionChanged)
		{
			AppListAdapter adapter=(AppListAdapter)this.getListView().getAdapter();
			// The set is rebuilt only from listed entries, so a stored package that no longer
			// appears in the list is not included in it.
			Set<String> ids=new HashSet<String>();

			for (int i=0; i<adapter.getCount(); i++)
			{
				AppEntry entry=adapter.getItem(i);
				if (entry.checked)
					ids.add(entry.packageInfo.packageName);
			}

			whitelist.savePackages(ids);
		}

		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		AppListAdapter adapter=(AppListAdapter)l.getAdapter();
		// Flips the model and the clicked row's checkbox directly, without refreshing the adapter;
		// rows drawn later read entry.checked again.
		adapter.getItem(position).checked=!adapter.getItem(position).checked;

		CheckBox checkBox=v.findViewById(AppListIds.checkBox);
		checkBox.setChecked(adapter.getItem(position).checked);

		selectionChanged=true;
	}

	private class AppEntry
	{
		public PackageInfo packageInfo;
		public boolean checked;
		public String label;

		public AppEntry(PackageInfo packageInfo, boolean checked, String label)
		{
			this.packageInfo=packageInfo;
			this.checked=checked;
			this.label=label;
		}
	}

	private class AppListAdapter extends ArrayAdapter<AppEntry>
	{
		public AppListAdapter(Context ctr)
		{
			super(ctr, AppListLayouts.item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is ignored, so every call inflates a new row and reloads the icon and
			// label from PackageManager.
			convertView=inflater.inflate(AppListLayouts.item, parent, false);

			ImageView icon=convertView.findViewById(AppListIds.icon);
			TextView label=convertView.findViewById(AppListIds.label);
			CheckBox checkBox=convertView.findViewById(AppListIds.checkBox);

			AppEntry entry=this.getItem(position);
			PackageManager pm=getContext().getPackageManager();
			ApplicationInfo appInfo=entry.packageInfo.applicationInfo;

			icon.setImageDrawable(appInfo.loadIcon(pm));
			label.setText(appInfo.loadLabel(pm).toString());
			checkBox.setChecked(entry.checked);

			return convertView;
		}
	}
}
