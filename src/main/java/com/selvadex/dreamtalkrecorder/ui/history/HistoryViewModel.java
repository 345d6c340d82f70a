/*
 * Holds a LiveData string, set once in the constructor to fixed text and exposed read-only through
 * getText.
 */
package com.selvadex.dreamtalkrecorder.ui.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HistoryViewModel extends ViewModel
{

	private MutableLiveData<String> mText;

	public HistoryViewModel()
	{
		mText = new MutableLiveData<>();
		mText.setValue("This is history fragment");
	}

	public LiveData<String> getText()
	{
		return mText;
	}
}
