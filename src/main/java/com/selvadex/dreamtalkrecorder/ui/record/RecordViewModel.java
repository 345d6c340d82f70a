/*
 * Holds a LiveData string, set once in the constructor to fixed text and exposed read-only through
 * getText.
 */
package com.selvadex.dreamtalkrecorder.ui.record;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RecordViewModel extends ViewModel
{

	private MutableLiveData<String> mText;

	public RecordViewModel()
	{
		mText = new MutableLiveData<>();
		mText.setValue("This is record fragment");
	}

	public LiveData<String> getText() {
		return mText;
	}
}
