/*
 * Assembles tweet text against a 140-symbol budget kept in nFreeSymbols. addText and addLine
 * insert a separating space when needed and truncate once the budget runs out. addLink counts http
 * links as 22 symbols and https links as 23, whatever their real length, and setPicture charges
 * 23. A forced link or a picture that does not fit cuts characters from the end of the text, so
 * the order of calls decides what survives.
 */
package com.callavio.hotelclient.social;

import android.text.TextUtils;

public class ShareContentTwitter {
	
	private StringBuilder mMessage = new StringBuilder(); 
	/**
	 * Once a truncating append sets this to 0, every later addText, addLine and newLine does
	 * nothing.
	 */
	private int nFreeSymbols = 140;
	private String mPicture; 
	private char nl = '\n';

	public ShareContentTwitter() {
	}
	
	public String getMessage() {
		return mMessage.toString();
	}
	
	public String getPicturePath() {
		return mPicture;
	}
	
	public void newLine() {
		if (nFreeSymbols>1) {
			mMessage.append(nl);
			nFreeSymbols -= 1;
		}
	}
	
	public void addLine(String text) {
		if (!TextUtils.isEmpty(text) && nFreeSymbols>0) {
			// With 10 free and "Hotel" already present, "Lobby" costs 5+1+1 = 7, so " Lobby\n" is
			// appended and 3 symbols remain.
			int L = text.length()+1;
			boolean needSpace = isNeedLeadingSpace(text);
			if (needSpace) L++;
			if (L<=nFreeSymbols) {
				if (needSpace) mMessage.append(' ');
				mMessage.append(text);
				mMessage.append(nl);
				nFreeSymbols -= L;
			} else {
				if (needSpace) {
					mMessage.append(' ');
					nFreeSymbols--;
				}
				mMessage.append(text.substring(0, Math.min(nFreeSymbols, text.length())));
				nFreeSymbols = 0;
			}
		}
	}
	
	public void addText(String text) {
		if (!TextUtils.isEmpty(text) && nFreeSymbols>0) {
			int L = text.length();
			boolean needSpace = isNeedLeadingSpace(text);
			if (needSpace) L++;
			if (L<=nFreeSymbols) {
				if (needSpace) mMessage.append(' ');
				mMessage.append(text);
				nFreeSymbols -= L;
			} else {
				if (needSpace) {
					mMessage.append(' ');
					nFreeSymbols--;
				}
				mMessage.append(text.substring(0, Math.min(nFreeSymbols, text.length())));
				nFreeSymbols = 0;
			}
		}
	}
	
	public void setPicture(String localPath) {
		if (!TextUtils.isEmpty(localPath)) {
			int targlen = 23;// symbols taken by the attached picture
			if (nFreeSymbols>=targlen) {
				mPicture = localPath;
				nFreeSymbols -= targlen;
			} else {
				int dl = targlen-nFreeSymbols; 
				// With 10 free, dl = 23-10 = 13 characters are removed from the end of the
				// message.
				mMessage.setLength(mMessage.length()-dl);
				mPicture = localPath;
				nFreeSymbols = 0;
			}
		}
	}
	
	public void addLink(String link, boolean forceAdd) {
		if (!TextUtils.isEmpty(link) && (nFreeSymbols>0 || forceAdd)) {
			String lcase = link.toLowerCase();
			int targlen = -1;
			// links are counted by their shortened length, not their real one
			if (lcase.startsWith("http://")) 
				targlen = 22;
			else if (lcase.startsWith("https://")) 
				targlen = 23;
			if (targlen>0) {
				if (nFreeSymbols>=targlen) {
					mMessage.append(link);
					nFreeSymbols -= targlen;
				} else if (forceAdd) {
					int dl = targlen-nFreeSymbols; 
					mMessage.setLength(mMessage.length()-dl);
					mMessage.append(link);
					nFreeSymbols = 0;
				}
			}
		}
	}
	
	private boolean isNeedLeadingSpace(String text) {
		// No space is added before text that begins with one, at the start of the message, or
		// after a newline or space.
		if (text.charAt(0)==' ') return false;
		if (mMessage.length()>0) {
			char c = mMessage.charAt(mMessage.length()-1);
			if (c==nl || c==' ') return false;
			return true;			
		}
		return false;
	}

}
