/*
 * Runs a search off the main thread. For each of the three page suffixes it fetches the results
 * page for the intent's "search_string" extra and cuts the HTML into result blocks. It then pulls
 * a link, name and description from each block by string splitting. Each result becomes an
 * inflated view that is posted to ActivityExUaSearch.handler and appended to a saved preferences
 * string. The random field is created at the start of each intent, before myGetColor uses it.
 */
package com.blogspot.obvania.exuasearch;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

public class ServiceExUaSearch extends IntentService {
	
	/**
	 * Starts null; onHandleIntent assigns it before prepareBtn calls myGetColor.
	 */
	Random random;
	
	/**
	 * Each entry is appended after the encoded query and costs one request, so pages p=0 to p=2
	 * are fetched in order.
	 */
	protected String[] arrSuffixes = new String[]{"&p=0", "&p=1", "&p=2"};
	
	String CHARSET = "UTF-8";

	public ServiceExUaSearch() {
		super("ServiceExUaSearch");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		random = new Random();
		
		String addressStart = "http://www.ex.ua/search?s=";
		
		// Numbers results across all pages, not per page. If page one yields 5 results, the first
		// result of page two gets 6.
		int pageNumber = 1;
		for (int j = 0; j < arrSuffixes.length; j++) {
		    // The try sits inside the page loop, so a failed request drops that page only; the next
		    // suffix is still fetched.
		    try {
		        String searchString = intent.getExtras().getString("search_string");
		        // you need to encode ONLY the query part of the URL
		        String query = addressStart + URLEncoder.encode(searchString, CHARSET) + arrSuffixes[j];
		        
		        URL url = new URL(query);
		        
		        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		        String page;
		        try {
		            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		            page = myReadStream(in);
		            in.close();
		        } finally {
		            // also when the request or the read fails, so no socket is left open
		            urlConnection.disconnect();
		        }
		        page = page.trim();         

				//each result block starts with <tr><td><a href='/
				String[] blocks = page.split("<tr><td><a href='/");
				
				// Starts at 1 because blocks[0] is the page text before the first marker.
				for (int i = 1; i < blocks.length; i++) {

					//skip view blocks and ads
					if(blocks[i].contains("<a href='/view/") || blocks[i].contains("id='admixer_")) continue;
					// The split removed the marker, so it is put back. myGetlink relies on the
					// slash right after href='.
					String block = "<tr><td><a href='/" + blocks[i];
					// a block without the name or description marker is skipped, not the rest of the page
					if (!block.contains("'><b>") || !block.contains("</span></small><p>")) continue;
					
					// For "<tr><td><a href='/abc?r=5'><b>N</b>", splitting on "/" gives
					// "abc?r=5'><b>N<" as element 1. Cutting at "'><" then leaves "abc?r=5". Only
					// the part before the next slash is kept.
					String link = myGetlink(block);
					String sName = myGetName(block);
					sName = myFormat(sName);
					String sDescription = myGetDescription(block);
					sDescription = myFormat(sDescription);
					
					View v = prepareBtn(sName, sDescription, link, pageNumber);

			        // Uses what 0 with the view as obj. The view is inflated on this worker thread
			        // and handed to the activity's handler.
			        Message msg = Message.obtain(ActivityExUaSearch.handler, 0, v);
			        ActivityExUaSearch.handler.sendMessage(msg);
					
					// Only advanced for blocks that passed both filters.
					pageNumber++;
				}
			    
		    } catch (Exception ex) {
		        Log.e("ax", "->" + ex);
		    }
		}
	}
	
	
	/**
	 * Newlines become spaces here, while name and link drop them. Without the view_comments
	 * marker, the rest of the block is returned.
	 */
	private String myGetDescription(String block) {
		String sTemp = block.replace("\n", " ");
		sTemp = sTemp.trim();
		String[] arrTemp = sTemp.split("</span></small><p>");
		return arrTemp[1].split("<p><a href='/view_comments/")[0];
	}

	private String myGetlink(String block) {
		String link = block.replace("\n", "");
		link = link.trim();

		String arrLink[] = link.split("/");
		link = arrLink[1].split("'><")[0];
	
		Log.d("ax","------------link--------------");
		Log.i("ax", link);
		
		return "http://www.ex.ua/"+link;
	}
	
	/**
	 * For "...'><b>Name</b></a><br><a href=..." this returns "Name". Element 1 exists because the
	 * caller checked for "'><b>".
	 */
	private String myGetName(String block) {
		String sTemp = block.replace("\n", "");
		sTemp = sTemp.trim();
		
		String[] arrTemp = sTemp.split("'><b>");
		return arrTemp[1].split("</b></a><br><a href=")[0];
	}
	
	private String myReadStream(InputStream is) throws IOException {
		// readLine strips line endings and each line gets "\n" back, so "\r\n" ends up as "\n".
		InputStreamReader inputStreamReader = new InputStreamReader(is, CHARSET);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String nextLine;
		StringBuffer stringBuffer = new StringBuffer();
		while ((nextLine = bufferedReader.readLine()) != null) {
		    stringBuffer.append(nextLine).append("\n");
		}
		return stringBuffer.toString();
	}
	
	
	
	private View prepareBtn(String sName, String sDescription, String link, int pageNumber) {
		View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.part_result, null);

		TextView tvName = (TextView)v.findViewById(R.id.tvName);
		TextView tvLink = (TextView)v.findViewById(R.id.tvLink);
		TextView tvDescription = (TextView)v.findViewById(R.id.tvDescription);
		TextView tvPageNumber = (TextView)v.findViewById(R.id.tvPageNumber);
		FrameLayout ll_btn_with_link = (FrameLayout)v.findViewById(R.id.ll_btn_with_link);
		Button btn_alternative = (Button)v.findViewById(R.id.btn_alternative);
		
		String linkForView = link.replace("http://", "");
		if (linkForView.contains("%")) {
			linkForView = linkForView.split("%")[0];
		}
		tvLink.setText(linkForView);

		tvName.setText(sName);

		tvDescription.setText(sDescription);
		tvPageNumber.setText(""+pageNumber);
		
		// Both tags get the full link, not the shortened display text.
		ll_btn_with_link.setTag(link);
		btn_alternative.setTag(link);

		int btnResultColor = myGetColor();
		ll_btn_with_link.setBackgroundColor(btnResultColor);
		tvPageNumber.setBackgroundColor(btnResultColor);

		// Every result rereads, extends and commits the whole string, so it keeps growing here.
		// Fields are joined by pSep and each record ends with rSep.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String strSaveSearchResults = sharedPref.getString("save_results_string", "");
		String pSep = "pApAp"; //sep between results params
		String rSep = "rArAr"; //sep between results
		// The colour is saved as a decimal int, which is negative because Color.rgb sets full
		// alpha.
		strSaveSearchResults += sName + pSep +
								link + pSep +
								sDescription + pSep +
								btnResultColor + rSep;
		sharedPref.edit().putString("save_results_string", strSaveSearchResults).commit();
		return v;
	}
	
	public int myGetColor()
    {
        //get random color ---------
    	int r = 255 - random.nextInt(60); //without alpha !
        int g = 255 - random.nextInt(60);
        int b = 225 - random.nextInt(60);

    	return Color.rgb(r, g, b);
    }
	
	/**
	 * Order matters: "&lt;br&gt;" is decoded first and then becomes a newline. Because "&amp;" is
	 * replaced last, "&amp;lt;" ends up as " lt;" rather than "<".
	 */
	String myFormat(String sOld) {
		String sNew = sOld.replace("&gt;", ">");
		sNew = sNew.replace("&lt;", "<");
		sNew = sNew.replace("<br>", "\n");
		sNew = sNew.replace("&#39;", "'");
		sNew = sNew.replace("&#201;", "");
		sNew = sNew.replace("&quot;", "''");

		sNew = sNew.replace("&nbsp;", " ");
		sNew = sNew.replace("&amp;", " ");
		sNew = sNew.replace("&middot;", " ");
		
		sNew = sNew.replace("@", " ");
		sNew = sNew.replace("EX.UA", " ");
		sNew = sNew.replace("EX.ua", " ");
		
		// This runs after the entity replacements, so text decoded from &lt; and &gt; is also
		// removed when it looks like a tag.
		sNew = sNew.replaceAll("<.*?>", " ");//delete <em, </em>, etc.
		
		return sNew.trim();
	}
	
	
	
}
