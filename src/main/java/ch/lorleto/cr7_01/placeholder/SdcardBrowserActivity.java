/*
 * Lets the user browse folders under external storage to find and open folios. A text field holds
 * the current path relative to the storage root. Every change to that field, whether typed, set by
 * the back button or set by tapping a folder, goes through setBaseDirectory, which rebuilds the
 * sorted list of subfolders the adapter shows. Tapping a folder that contains Folio.xml hands it
 * to FolioOpenController, and tapping any other folder moves into it. The inner view classes use
 * the activity's fields, so onCreate must create the adapter and the base path before the layout
 * that reads them.
 */
package ch.lorleto.cr7_01.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.library.FolioOpenController;
import ch.lorleto.cr7_01.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity extends DpsActivity {

	/**
	 * Package-private so the inject adapter in this package can assign them.
	 */
	@Inject TrackerService _trackerService;
	@Inject FolioOpenController _folioOpenController;
	
	private String _baseDirectory = null;
	private List<File> _folioDirectories = null;
	/**
	 * Lock held while buildDirectoryList replaces the folder list.
	 */
	private Object _dataHandle = new Object();

	private FolioListView _listView = null;
	private FolioListAdapter _adapter = null;
	private FolioListLayout _view = null;

	private EditText _edit = null;
	private Button _backButton = null;

	public SdcardBrowserActivity() {
		super();

		// Fields are injected from the application graph during construction, before onCreate
		// runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		_adapter = new FolioListAdapter();
		// Must come after the adapter is created, because setBaseDirectory notifies it, and before
		// FolioListLayout is built, because that copies the path into the text field.
		setBaseDirectory("/");

		_listView = new FolioListView(this);
		ViewGroup.LayoutParams listParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_listView.setLayoutParams(listParams);

		_view = new FolioListLayout(this);
		_listView.setAdapter(_adapter);
		_view.addView(_listView);

		this.setContentView(_view);

		// _edit exists only after FolioListLayout's init has run above; this places the cursor
		// after the initial text.
		_edit.setSelection(_edit.getText().length());
	}

	/**
	 * Rebuilds only when the path differs, or on the first call while _baseDirectory is null, so
	 * an edit that leaves the text unchanged does no file access.
	 */
	public void setBaseDirectory(String directory) {
		if (_baseDirectory == null || _baseDirectory.equals(directory) == false) {
			_baseDirectory = directory;
			buildDirectoryList();
			_adapter.notifyDataSetChanged();
		}
	}

	private void buildDirectoryList() {
		synchronized (_dataHandle) {
			// The path is resolved against the storage root, so "/books" names the books folder at
			// the top of external storage.
			String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory;
			File file = new File(absolutePath);
			// If the path is missing or is not a directory, only an error is logged and the
			// previous list stays in place; the same holds when listFiles returns null.
			if (file.exists() == true) {
				if (file.isDirectory() == true) {
					File[] files = file.listFiles();
					if (files != null) {
						_folioDirectories = new ArrayList<File>();
						for (File subFile : files) {
							if (subFile != null) {
								if (subFile.isDirectory() == true) {
									_folioDirectories.add(subFile);
								}
							}
						}

						Collections.sort(_folioDirectories);
					}
				}
				else {
					DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", file);
				}
			}
			else {
				DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", file);
			}
		}
	}

	public class FolioListView extends ListView {
		public FolioListView(Context context) {
			super(context);
			init();
		}

		public FolioListView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public FolioListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		private void init() {
			this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					if (_folioDirectories != null) {
						if (position >= 0 && position < _folioDirectories.size()) {
							onFileSelected(_folioDirectories.get(position));
						}
					}
				}
			});
		}
	}

	public class FolioListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return _folioDirectories == null ? 0 : _folioDirectories.size();
		}

		@Override
		public File getItem(int position) {
			File result = null;

			if (_folioDirectories != null) {
				if (position >= 0 && position < _folioDirectories.size()) {
					result = _folioDirectories.get(position);
				}
			}

			return result;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks are resolved by position, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView result = null;

			if (_folioDirectories != null) {
				if (position >= 0 && position < _folioDirectories.size()) {
					result = new TextView(parent.getContext());
					AbsListView.LayoutParams textParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					result.setLayoutParams(textParams);

					File file = getItem(position);
					if (file != null) {
						result.setText(file.getName());

						// A row is colored green when its folder holds a file named exactly
						// Folio.xml, which marks it as a folio that a tap will open.
						File folio = new File(file.getAbsoluteFile() + "/Folio.xml");
						if (folio != null && folio.isFile() == true) {
							result.setBackgroundColor(Color.GREEN);
						}
					}
					result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
					result.setPadding(0, 20, 0, 20);
				}
			}

			return result;
		}
	}

	public class FolioListLayout extends LinearLayout {
		public FolioListLayout(Context context) {
			super(context);
			init();
		}

		private void init() {
			this.setOrientation(LinearLayout.VERTICAL);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			this.setLayoutParams(layoutParams);

			LinearLayout editRow = new LinearLayout(this.getContext());
			editRow.setOrientation(LinearLayout.HORIZONTAL);
			AbsListView.LayoutParams editParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			editRow.setLayoutParams(editParams);
			editRow.setPadding(0, 20, 0, 20);

			_edit = new EditText(this.getContext());
			_edit.setBackgroundColor(Color.LTGRAY);
			// The text is set before the watcher is added, so this initial value does not call
			// setBaseDirectory.
			_edit.setText(_baseDirectory);
			_edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			_edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (s != null) {
						setBaseDirectory(s.toString());
						_edit.setSelection(_edit.getText().length());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			});

			_backButton = new Button(this.getContext());
			_backButton.setText("BACK");
			_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
			_backButton.setPadding(0, 20, 0, 20);
			_backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_baseDirectory != null) {
						int idx = _baseDirectory.lastIndexOf('/');
						if (idx > 0) {
							String textDir;

							if (idx >= _baseDirectory.length() - 1) {
								// Path ends with a slash: drop it and go up one more level
								String onClosingSlash = _baseDirectory.substring(0, idx);
								int idxClosing = onClosingSlash.lastIndexOf('/');
								textDir = idxClosing >= 0 ? onClosingSlash.substring(0, idxClosing) : "/";
							}
							else {
								textDir = _baseDirectory.substring(0, idx);
							}

							_edit.setText(textDir);
						}
						else {
							_edit.setText("/");
						}
					}
				}
			});

			editRow.addView(_backButton);
			editRow.addView(_edit);
			this.addView(editRow);
		}
	}

	/**
	 * Opens the folder as a folio if it directly contains a file named Folio.xml, compared without
	 * regard to case. Otherwise it removes the storage root from the folder's absolute path and
	 * puts the rest in the text field, which makes the watcher move into it; for example, root
	 * plus "/books/x" becomes the text "/books/x".
	 */
	public void onFileSelected(File file)
	{
		boolean hasFile = false;
		File[] files = file.listFiles();
		if (files != null) {
			for (File subFile : files) {
				if (subFile != null) {
					if ("Folio.xml".compareToIgnoreCase(subFile.getName()) == 0) {
						hasFile = true;
					}
				}
			}
		}

		if (hasFile == true) {
			_folioOpenController.openFolio(file);
		}
		else {
			String baseFile = file.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
			_edit.setText(baseFile);
		}
	}
}
