/*
 * Runs the main search screen, where a rider nickname is resolved and the garage screen is opened.
 * CheckNick looks the nickname up against a remote user API on a background thread. If that
 * request throws, it falls back to an accessId from the cached nick/accessId list in `json`, and
 * then opens GarageActivity with the resolved name. Recent searches live in the static nickList,
 * which is persisted as a JSON string in the default shared preferences and mirrored in the drawer
 * submenu and the autocomplete adapter; onResume rebuilds both from it. The drawer also opens
 * ranking screens, clears the history, or reopens a recent nickname, and onCreate checks for an
 * immediate in-app update.
 */
package app.selviren.kartrider_garage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	AutoCompleteTextView nick;
	Button search, clear;

	ConnectivityManager cManager;

	/**
	 * Holds the most recently started lookup; each search replaces it with a new task.
	 */
	CheckNick task;

	/**
	 * Filled by CheckNick with the name the server returns; onPreExecute resets it, so an empty
	 * value after the task means no name was resolved.
	 */
	String realNick = "";
	/**
	 * Cache of {"nick","accessId"} objects, shared statically and saved under the "kartNickList"
	 * preferences file; each successful lookup appends a pair without checking for an existing
	 * one.
	 */
	public static JSONArray json;
	/**
	 * Static, so it outlives this activity instance; onCreate replaces it with the stored list
	 * only when that list is non-empty.
	 */
	public static ArrayList<String> nickList = new ArrayList<>();
	private ArrayList<String> nickArray = new ArrayList<>();
	/**
	 * Drawer submenu of recent searches; its items get no ids, so onNavigationItemSelected treats
	 * any unmatched id as a nickname.
	 */
	SubMenu sub;
	Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The notice dialog appears on every launch until its confirm button writes isRead=true.
		SharedPreferences readNotify = getSharedPreferences("readNotify",MODE_PRIVATE);
		Boolean isRead = readNotify.getBoolean("isRead",false);
		if (!isRead){
			notifyDialog();
		}
		nick = findViewById(R.id.input_nick);
		search = findViewById(R.id.search);
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
			search.setTextColor(Color.BLACK);
		}
		// Prefills the last name saved by CheckNick, or an empty string on first run.
		nick.setText(getPreferences("riderName","rider"));

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		nickArray = getStringArrayPref(this,"nickList");
		// Null means nothing was stored or the stored string failed to parse; either way the cache
		// starts empty.
		if ((json = getJsonArrayPref("kartNickList","nicks")) == null) {
			json = new JSONArray(new ArrayList<String>());
		}
		System.out.println(json.toString());
		menu = navigationView.getMenu();
		sub = menu.addSubMenu(R.string.recent_search);
		// A stored list is adopted only if it has entries, so a non-empty static nickList from an
		// earlier instance is kept when the stored list is empty.
		if (nickArray.size()!=0){
			nickList = nickArray;
			nick.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, nickList));
		}
		for (int a=0;a<nickList.size();a++){
			sub.add(nickList.get(a));
		}
		clear = findViewById(R.id.button_clear);
		// Starts visible even if the prefilled text is empty; the watcher only corrects this on
		// the next edit.
		clear.setVisibility(View.VISIBLE);
		nick.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length()>0){
					clear.setVisibility(View.VISIBLE);
				}
				else{
					clear.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nick.setText("");
			}
		});
		AppUpdateManager mAppUpdateManager = AppUpdateManagerFactory.create(this);
		// Starts the immediate update flow only when an update is available and that type is
		// allowed; request code 7777 is what onActivityResult checks.
		mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
					&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

				try {
					mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 7777);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 7777) {

			// Any result other than RESULT_OK from the update flow, including the user backing
			// out, shows a failure toast.
			if (resultCode != RESULT_OK) {
				Toast.makeText(this, "업데이트에 실패하였습니다.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		if (id == R.id.nav_info) {
			Intent intent = new Intent(this,AppInfo.class);
			startActivity(intent);
		}
		else if (id == R.id.nav_remove) {
			// Clears the stored recent list (an empty list is stored as null), the in-memory
			// cache, the adapter and the submenu; setJsonArrayPref writes nothing for an empty
			// array, so the saved kartNickList string is left as it was.
			setStringArrayPref(this,"nickList",new ArrayList<String>());
			json = new JSONArray(new ArrayList<String>());
			setJsonArrayPref("kartNickList","nicks",json);
			nickList.clear();
			nickArray.clear();
			nick.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, nickList));
			sub.clear();
			Toast.makeText(this, "최근 검색 기록이 초기화되었습니다.", Toast.LENGTH_SHORT).show();
		}
		else if (id == R.id.nav_site){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://kart.nexon.com")));
		}
		else if (id == R.id.nav_gp){
			startActivity(new Intent(this,GrandPrixRanking.class));
		}
		else if (id == R.id.nav_vs){
			startActivity(new Intent(this,VersusRanking.class));
		}
		else if (id == R.id.nav_rp){
			startActivity(new Intent(this,TotalRpRanking.class));
		}
		else if (id == R.id.nav_club){
			startActivity(new Intent(this,ClubRanking.class));
		}
		else if (id == R.id.nav_attack){
			startActivity(new Intent(this,CompetitiveRanking.class));
		}
		else{
			// Any other id is a recent-search entry; its title becomes the query and the garage
			// opens directly, with no lookup.
			nick.setText(item.getTitle());
			Intent garageIntent = new Intent(this, GarageActivity.class);
			garageIntent.putExtra("nickname", nick.getText().toString());
			startActivity(garageIntent);
		}
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}



	/**
	 * Bound from the layout; it needs an active network and non-empty text, otherwise it shows a
	 * toast or a field error and starts no task.
	 */
	public void search(View v)
	{
		if (!isInternetCon()) {
			Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
		}else{
			if (nick.getText().length() == 0) {
				nick.setError(getText(R.string.error_blank));
			} else {
				task = new CheckNick();
				task.execute(nick.getText().toString());
			}
		}
	}

	public void makeDialog(String title, String content) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(content);
		alert.setCancelable(false);
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// Posting to the main looper lets this be called from a background thread; the dialog is
		// skipped if the activity is finishing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					alert.show();
				}
			}
		});
	}
	public void notifyDialog() {
		final androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
		alert.setTitle("알림");
		alert.setMessage(getResources().getString(R.string.text_notify));
		alert.setCancelable(false);
		// Not cancelable, so the dialog stays until confirmed, and only this button marks the
		// notice as read.
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences readNotify = getSharedPreferences("readNotify", MODE_PRIVATE);
				SharedPreferences.Editor editor = readNotify.edit();
				editor.putBoolean("isRead",true);
				editor.apply();
			}
		});
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				alert.show();
			}
		});
	}

	/**
	 * Resolves the typed nickname to the server's name, then onPostExecute saves it and opens the
	 * garage. isEx records that the fallback endpoint was used, so the body is fetched again from
	 * that same endpoint.
	 */
	private class CheckNick extends AsyncTask<String, String, String> {
		String accessId = "";
		boolean isEx = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			realNick = "";
		}

		@Override
		protected String doInBackground(String... nick) {
			try {
				org.jsoup.Connection.Response response;
				// An IOException here, such as an error status or a network failure, switches to
				// the accessId lookup below.
				try {
					response = Jsoup.connect("https://api.nexon.co.kr/kart/v1.0/users/nickname/" + nick[0])
							.header("Authorization","YOUR_API_KEY")
							.ignoreContentType(true).execute();
				}catch (IOException ignored){
					// Fall back to the cached access id when the nickname lookup fails
					if (json.length() != 0){
						// A cached entry matches only when its nick, lowercased, equals the input
						// exactly. With several matches the last one wins. With no match, accessId
						// stays empty and the request goes to the bare users/ path.
						for (int a=0;a<json.length();a++){
							JSONObject obj = json.getJSONObject(a);
							if (nick[0].equals(obj.getString("nick").toLowerCase())){
								accessId = obj.getString("accessId");
							}
						}
					}
					response = Jsoup.connect("https://api.nexon.co.kr/kart/v1.0/users/" + accessId)
							.header("Authorization","YOUR_API_KEY")
							.ignoreContentType(true)
							.execute();
					isEx = true;
				}
				if (response.statusCode() != HttpURLConnection.HTTP_NOT_FOUND || response.statusCode() != HttpURLConnection.HTTP_FORBIDDEN) {
					Document document;
					// The body is fetched a second time with get() and parsed as JSON from the
					// document's body text.
					if (!isEx){
						document = Jsoup.connect("https://api.nexon.co.kr/kart/v1.0/users/nickname/" + nick[0])
								.header("Authorization","YOUR_API_KEY")
								.ignoreContentType(true)
								.get();
					}else {
						document = Jsoup.connect("https://api.nexon.co.kr/kart/v1.0/users/" + accessId)
								.header("Authorization","YOUR_API_KEY")
								.ignoreContentType(true)
								.get();
					}
					JSONObject obj;
					try {
						obj = new JSONObject(document.body().text());
						accessId = obj.getString("accessId");
						realNick = obj.getString("name");
						// Saves the whole array after each append, so repeated searches for one
						// name add duplicate pairs.
						json.put(new JSONObject().put("nick", realNick).put("accessId", accessId));
						setJsonArrayPref("kartNickList", "nicks", json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is unused; onPostExecute reads realNick instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Either branch opens the garage; they differ only in which name is recorded and
			// passed. For example, if "abc" is already in nickList and the server returns "Abc",
			// "Abc" is not added, because its lowercase form matches.
			if (realNick.length() == 0){
				if (!nickList.contains(nick.getText().toString()) && !nickList.contains(nick.getText().toString().toLowerCase())){
					nickList.add(nick.getText().toString());
				}
				savePreferences("riderName","rider",nick.getText().toString());
				Intent nextIntent = new Intent(MainActivity.this, GarageActivity.class);
				nextIntent.putExtra("nickname", nick.getText().toString());
				startActivity(nextIntent);
			}
			else{
				if (!nickList.contains(realNick) && !nickList.contains(realNick.toLowerCase())){
					nickList.add(realNick);
				}
				savePreferences("riderName","rider",realNick);
				Intent nextIntent = new Intent(MainActivity.this, GarageActivity.class);
				nextIntent.putExtra("nickname", realNick);
				startActivity(nextIntent);
			}
			// The list is saved only when it has entries, so clearing is left to the drawer's
			// remove item.
			if (nickList.size()!=0) {
				setStringArrayPref(MainActivity.this,"nickList",nickList);
			}
		}
	}

	private void setJsonArrayPref(String name, String key, JSONArray value) {
		SharedPreferences setting = getSharedPreferences(name, MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		// An empty array writes nothing, so any previously stored string remains; apply saves
		// asynchronously.
		if(value.length() != 0) {
			editor.putString(key, value.toString());
		}
		editor.apply();
	}

	/**
	 * Returns null both for a missing key and for a string that fails to parse.
	 */
	private JSONArray getJsonArrayPref(String name, String key) {
		String json = getSharedPreferences(name, MODE_PRIVATE).getString(key,null);
		if (json != null) {
			try {
				return new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private String getPreferences(String fileName,String key){
		return getSharedPreferences(fileName, MODE_PRIVATE).getString(key,"");
	}
	/**
	 * Uses commit, which writes synchronously, unlike the apply used elsewhere.
	 */
	private void savePreferences(String fileName,String key,String value){
		SharedPreferences prefs = getSharedPreferences(fileName, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * Stores the list as one JSON array string in the default preferences; an empty list puts
	 * null, which removes the key, so getStringArrayPref then returns an empty list.
	 */
	private void setStringArrayPref(Context context, String key, ArrayList<String> values) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		JSONArray a = new JSONArray();
		for (int i = 0; i < values.size(); i++) {
			a.put(values.get(i));
		}
		if (!values.isEmpty()) {
			editor.putString(key, a.toString());
		} else {
			editor.putString(key, null);
		}
		editor.apply();
	}


	/**
	 * Returns an empty list when the key is missing or the string is malformed; optString turns
	 * each element into a string.
	 */
	private ArrayList<String> getStringArrayPref(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString(key, null);
		ArrayList<String> values = new ArrayList<>();
		if (json != null) {
			try {
				JSONArray a = new JSONArray(json);
				for (int i = 0; i < a.length(); i++) {
					values.add(a.optString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return values;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is cleared first so an empty list leaves no dropdown; the submenu is rebuilt
		// so names added by CheckNick appear on return from the garage.
		nick.setAdapter(null);
        if (nickList.size()!=0) {
			nick.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, nickList));
		}
		sub.clear();
        for (int a=0;a<nickList.size();a++){
            sub.add(nickList.get(a));
        }
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	/**
	 * Counts any active network as connected, whether or not it actually reaches the internet.
	 */
	private boolean isInternetCon(){
		cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cManager.getActiveNetworkInfo() != null;
	}
}
