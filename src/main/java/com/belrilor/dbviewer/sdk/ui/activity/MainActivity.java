/*
 * Launcher screen with one button per sample book, each opening ViewDBActivity. Every button puts
 * the book location in the "book" extra and page 0 in the "page" extra. The location is a folder
 * under the app cache directory, a relative storage path, or an HTTP base URL, depending on the
 * button. Each time the screen comes back to the foreground, ViewDBService.clearDownloadedBook
 * runs, so whatever a viewer left behind is cleared before the next pick.
 */
package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBService;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Each button is held only to attach this activity as its click listener; onClick tells them
	 * apart by view id, not by these fields.
	 */
	private Button mBtnKagu350;
	private Button mBtnTabidebito;
	private Button mBtnKagu350Online;
	private Button mBtnTabidebitoOnline;
	private Button mBtnKotobukidenki;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The ids must exist in activity_main, or findViewById returns null and the
		// setOnClickListener calls below throw.
		mBtnKagu350 = (Button) findViewById(R.id.btn_sample_kagu350);
		mBtnTabidebito = (Button) findViewById(R.id.btn_sample_tabidebito_02);
		mBtnKagu350Online = (Button) findViewById(R.id.btn_online_sample_kagu350);
		mBtnTabidebitoOnline = (Button) findViewById(R.id.btn_online_sample_tabidebito_02);
		mBtnKotobukidenki = (Button) findViewById(R.id.btn_sample_kotobukidenki_02);

		mBtnKagu350.setOnClickListener(this);
		mBtnTabidebito.setOnClickListener(this);
		mBtnKagu350Online.setOnClickListener(this);
		mBtnTabidebitoOnline.setOnClickListener(this);
		mBtnKotobukidenki.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so returning from any viewer opened here
		// clears the downloaded book before another sample is chosen.
		ViewDBService.clearDownloadedBook();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action; returning true stops the framework from
		// handling it further.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id; a click from any view whose id matches none of these branches
		// does nothing.
		if (v.getId() == R.id.btn_sample_kagu350) {
			Intent intent = new Intent(this, ViewDBActivity.class);
			// Local sample under the cache directory from CommonUtils.getCacheDir, giving a value
			// such as "<cacheDir>/sample_kagu350_02".
			intent.putExtra("book",
					CommonUtils.getCacheDir(this) + File.separator + "sample_kagu350_02");
			intent.putExtra("page", 0);
			startActivity(intent);
		} else if (v.getId() == R.id.btn_sample_tabidebito_02) {
			Intent intent = new Intent(this, ViewDBActivity.class);
			// The path is passed exactly as written, without the cache-directory prefix used by
			// the other local samples.
			intent.putExtra("book", "sdcard/MyBook/sample_tabidebito_03");
			intent.putExtra("page", 0);
			startActivity(intent);
		} else if (v.getId() == R.id.btn_online_sample_tabidebito_02) {
			Intent intent = new Intent(this, ViewDBActivity.class);
			// Online samples reuse the same "book" extra, carrying an HTTP base URL instead of a
			// file path.
			intent.putExtra("book", "http://demo.example/sample_tabidebito/book/");
			intent.putExtra("page", 0);
			startActivity(intent);
		} else if (v.getId() == R.id.btn_online_sample_kagu350) {
			Intent intent = new Intent(this, ViewDBActivity.class);
			intent.putExtra("book", "http://demo.example/sample_kagu350/book/");
			intent.putExtra("page", 0);
			startActivity(intent);
		} else if (v.getId() == R.id.btn_sample_kotobukidenki_02) {
			Intent intent = new Intent(this, ViewDBActivity.class);
			intent.putExtra("book",
					CommonUtils.getCacheDir(this) + File.separator + "sample_kotobukidenki_02");
			intent.putExtra("page", 0);
			startActivity(intent);
		}

	}

}
