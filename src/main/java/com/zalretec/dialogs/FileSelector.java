/*
 * Shows a modal dialog that browses folders from a start path and yields one file path for a save
 * or a load. makeList rebuilds the ListView for currentLocation whenever the folder changes. The
 * list's click handler and onItemSelect then go up, open a folder, or fill the name widgets and
 * fileExt. SaveLoadClickListener joins currentLocation, the name from getSelectedFileName and
 * fileExt, checks the file for the chosen operation, and hands the path to OnHandleFileListener
 * before closing. currentLocation and fileExt are the state these steps share, and show() must be
 * called to display the dialog built by the constructor.
 */
package com.zalretec.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretec.Common;
import com.zalretec.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Modal picker for a file inside one folder tree. For load, the name comes from a label that is
 * filled by tapping a file. For save, the name is typed. The result is the current folder, the
 * name and fileExt joined, passed to OnHandleFileListener: fileExt is the tapped file's own
 * extension, else fileFilter, or none for "*.*".
 */
public class FileSelector {

	/**
	 * Filter value that lists every file and leaves fileExt empty; accept checks for it before
	 * anything else.
	 */
	private static final String FILTER_ALLOW_ALL = "*.*";
	private final Context context;
	private final Dialog dialog;
	private ListView fileListView;
	/**
	 * Folder being listed; changed by going up or tapping a folder, and read when building the
	 * result path and when creating a folder.
	 */
	private File currentLocation;
	private final String fileFilter;
	/**
	 * Extension appended to the chosen name; starts from the filter and is replaced by a tapped
	 * file's own extension, which may be empty.
	 */
	private String fileExt;
	private final OnHandleFileListener onHandleFileListener;
	/**
	 * Start folder; from API level Q it also limits where the up row is offered.
	 */
	private final String defaultLocation;

	public FileSelector(Context context, FileOperation operation, OnHandleFileListener onHandleFileListener, String defaultLocation, String fileName, String fileFilter) {
		this.context = context;
		this.onHandleFileListener = onHandleFileListener;
		
		this.fileFilter = fileFilter;
		// For example, filter ".txt" gives fileExt ".txt", while "*.*" gives "", so a saved name
		// is used exactly as typed.
		fileExt = fileFilter.equals(FILTER_ALLOW_ALL) ? "" : fileFilter;
		this.defaultLocation = defaultLocation;
		currentLocation = new File(defaultLocation);
		
		// The themed wrapper gives the dialog the MyAlertDialogStyle look.
		dialog = new Dialog(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));
		dialog.setContentView(R.layout.dialog_file_selector);
		// The title is set only here, so it keeps showing the start folder after navigation.
		dialog.setTitle(currentLocation.getAbsolutePath());

		final EditText editText = dialog.findViewById(R.id.eT_fileName);
		editText.setText(fileName);
		// Save shows the editable field and load shows the read-only label instead; onItemSelect
		// writes to both, so a tapped name appears in either mode.
		editText.setVisibility((operation == FileOperation.SAVE) ? View.VISIBLE : View.GONE);
		
		dialog.findViewById(R.id.tV_fileName).setVisibility((operation == FileOperation.SAVE) ? View.GONE : View.VISIBLE);

    	final TextView tv = dialog.findViewById(R.id.enterFileName);
    	tv.setText((operation == FileOperation.SAVE) ? context.getString(R.string.enterFileName) : context.getString(R.string.fileName));

		prepareFilesList();

		setSaveLoadButton(operation);
		setNewFolderButton(operation);
		setCancelButton();
	}

	private void prepareFilesList() {

		// Assigned before the first makeList, which leaves the list untouched while fileListView
		// is null.
		fileListView = dialog.findViewById(R.id.fileList);
		fileListView.setOnItemClickListener((parent, view, position, id) -> {
			// The adapter's item id is the row's FileData type, so id 0 is the "../" row
			// (UP_FOLDER); folders and files have ids 1 and 2.
			if (id == 0) {
				String parentPath = currentLocation.getParent();
				if (parentPath != null) { // Go up
					currentLocation = new File(parentPath);
					makeList(currentLocation, fileFilter);
				} else {
					onItemSelect(parent, position);
				}
			} else {
				onItemSelect(parent, position);
			}
		});

		makeList(currentLocation, fileFilter);
	}

	/**
	 * Builds the rows for dir: an optional up row, then the subfolders and files that pass accept,
	 * sorted, in a fresh adapter. A dir whose listFiles returns null yields only the up row, if
	 * any.
	 */
	private void makeList(File dir, String fileFilter) {
		List<FileData> filesAndDirs = new ArrayList<>();
		List<FileData> filesList = new ArrayList<>();
		String parent = dir.getParent();
		// From API level Q, the up row appears only while dir's absolute path contains
		// defaultLocation as a substring, e.g. defaultLocation itself or any folder below it.
		// Earlier levels offer it whenever dir has a parent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			if (parent != null && dir.getAbsolutePath().contains(defaultLocation)) {
				filesAndDirs.add(new FileData(FileData.PARENT_DIR_SIGN, FileData.UP_FOLDER)); // Go up
			}
		}else{
			if (parent != null) {
				filesAndDirs.add(new FileData(FileData.PARENT_DIR_SIGN, FileData.UP_FOLDER)); // Go up
			}
		}

		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (accept(file, fileFilter)) {

					String name = file.getName();
					String extension = "";
					int type = file.isDirectory() ? FileData.DIRECTORY : FileData.FILE;
					// Files are listed without their extension, e.g. "notes.txt" shows as "notes".
					// The entry keeps it, and onItemSelect and the save/load button add it back.
					if (type == FileData.FILE) { // It's file
						int dotIndex = name.lastIndexOf('.');
						if (dotIndex != -1) {
							extension = name.substring(dotIndex);
							name = name.substring(0, dotIndex);
						}
					}

					FileData fileData = new FileData(name, type);
					fileData.mFileExt = extension;

					if (type == FileData.DIRECTORY) {
						filesAndDirs.add(fileData);
					} else {
						filesList.add(fileData);
					}
				} // if
			} // for

			filesAndDirs.addAll(filesList); // All directories first, then files
			// The sort decides the final order: type value first (up 0, folder 1, file 2), then
			// name by case-sensitive String.compareTo, so "Zeta" sorts before "alpha".
			Collections.sort(filesAndDirs);
		} // if

		if (fileListView != null) {
			FileListAdapter fileListAdapter = new FileListAdapter(context, filesAndDirs);
			fileListView.setAdapter(fileListAdapter);
		}
	}

	/**
	 * Resolves the tapped row against currentLocation. An unreadable target only shows a toast. A
	 * folder becomes currentLocation and is listed. A file sets the chosen name and fileExt
	 * without closing the dialog.
	 */
	private void onItemSelect(AdapterView<?> parent, int position) {

		String selectedFileString = ((FileData) parent.getItemAtPosition(position)).getFileName();
		String path = currentLocation.getAbsolutePath() + File.separator + selectedFileString;
		File selectedFile;

		// A file's shown name lacks the extension, so the file's own extension is appended to
		// find it on disk.
		if (((FileData) parent.getItemAtPosition(position)).getFileType() == FileData.FILE) {
			selectedFile = new File(path + ((FileData) parent.getItemAtPosition(position)).mFileExt);
		} else {
			selectedFile = new File(path);
		}

		if (!selectedFile.canRead()) {
			Common.showToast(context, R.string.accessDenied, Toast.LENGTH_LONG);
		} else if (selectedFile.isDirectory()) {
			currentLocation = selectedFile;
			makeList(selectedFile, fileFilter);
		} else if (selectedFile.isFile()) {
			// For example, tapping row "report" whose extension is ".csv" sets fileExt to ".csv",
			// so the result ends in "report.csv" even under the "*.*" filter.
			fileExt = ((FileData) parent.getItemAtPosition(position)).mFileExt;
			EditText editText = dialog.findViewById(R.id.eT_fileName);
			editText.setText(selectedFileString);
			TextView textView = dialog.findViewById(R.id.tV_fileName);
			textView.setText(selectedFileString);
		}
	}

	private void setSaveLoadButton(FileOperation operation) {
		Button button = dialog.findViewById(R.id.fileSaveLoad);
		switch (operation) {
			case SAVE:
				button.setText(R.string.default_buttonSave);
				break;
			case LOAD:
				button.setText(R.string.default_buttonLoad);
				break;
		}
		// The listener keeps this selector so it reads the name, folder and fileExt at click time,
		// not at setup.
		button.setOnClickListener(new SaveLoadClickListener(operation, this, context));
	}

	private void setNewFolderButton(FileOperation operation) {
		Button button = dialog.findViewById(R.id.newFolder);
		// Folder creation is offered only when saving.
		View.OnClickListener listener = v -> openNewFolderDialog();
		switch (operation) {
			case SAVE:
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(listener);
				break;
			case LOAD:
				button.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Handles the save/load button: validates the name, builds the path, checks the file for the
	 * operation, then reports it or shows an error toast.
	 */
	private static class SaveLoadClickListener implements View.OnClickListener {

		private final FileOperation mOperation;
		private final FileSelector mFileSelector;
		private final Context mContext;

		private SaveLoadClickListener(FileOperation operation, FileSelector fileSelector, Context context) {
			mOperation = operation;
			mFileSelector = fileSelector;
			mContext = context;
		}

		@Override
		public void onClick(View v) {
			// For save this is whatever is typed; for load it is the label that onItemSelect
			// fills.
			String fileName = mFileSelector.getSelectedFileName(mOperation);
			if (checkFileName(fileName)) {
				// The name should omit the extension, since fileExt is appended: "data" with
				// filter ".txt" gives ".../data.txt", while "data.txt" gives ".../data.txt.txt".
				String selectedFilePath = mFileSelector.getCurrentLocation().getAbsolutePath() + File.separator + fileName + mFileSelector.fileExt;
				File selectedFile = new File(selectedFilePath);
				// 0 means no error; any failure stores a string resource id, which is non-zero.
				int errorCode = 0;

				switch (mOperation) {
					case SAVE:
						// A save is refused only when the file exists and is not writable; a new
						// name passes with no check of the folder.
						if (selectedFile.exists() && !selectedFile.canWrite())
							errorCode = R.string.cannotSaveFileMessage;
						break;
					case LOAD:
						if (!selectedFile.exists())
							errorCode = R.string.missingFile;
						else if (!selectedFile.canRead())
							errorCode = R.string.accessDenied;
						break;
				}
				if (errorCode != 0) {
					Common.showToast(mContext, errorCode, Toast.LENGTH_LONG);
				} else {
					// The listener runs before dismiss, so the dialog is still showing when it
					// gets the path.
					mFileSelector.onHandleFileListener.handleFile(selectedFilePath);
					mFileSelector.dismiss();
				}
			}
		}

		/**
		 * Rejects only an empty name, with a modal message; any other text, including blanks,
		 * passes.
		 */
		boolean checkFileName(String fileName) {
			if (fileName.length() == 0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.MyAlertDialogStyle));
				alertDialogBuilder.setMessage(R.string.fileNameFirstMessage);
				alertDialogBuilder.setNeutralButton(android.R.string.ok, null);
				alertDialogBuilder.show();
				return false;
			}
			return true;
		}
	}

	private void setCancelButton() {
		Button button = dialog.findViewById(R.id.fileCancel);
		button.setOnClickListener(v -> dialog.cancel());
	}

	private void openNewFolderDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.newFolderButtonText);
		alert.setMessage(R.string.newFolderDialogMessage);

		final EditText input = new EditText(context);
		alert.setView(input);

		// The lambda's dialog parameter is the alert and hides the dialog field. mkdir returns
		// false when the folder already exists or cannot be made, and the list is rebuilt either
		// way, so a new folder shows at once.
		alert.setPositiveButton(R.string.createButtonText, (dialog, whichButton) -> {
			String inputString = input.getText().toString();
			File newFolder = new File(currentLocation.getAbsolutePath() + File.separator + inputString);
			boolean result = newFolder.mkdir();
			if (result) {
				Common.showToast(context, R.string.folderCreationOk, Toast.LENGTH_LONG);
			} else {
				Common.showToast(context, R.string.folderCreationError, Toast.LENGTH_LONG);
			}
			makeList(currentLocation, fileFilter);
		});

		alert.show();
	}

	private String getSelectedFileName(FileOperation operation) {
		String selectedFileName;
		if (operation == FileOperation.SAVE) {
			EditText editText = dialog.findViewById(R.id.eT_fileName);
			selectedFileName = editText.getText().toString();
		} else {
			TextView textView = dialog.findViewById(R.id.tV_fileName);
			selectedFileName = textView.getText().toString();
		}
		return selectedFileName;
	}

	private File getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * Decides which entries makeList lists. "*.*" lists everything; otherwise every folder is
	 * listed, and a file only if the text from its last dot, lowercased, equals filter. So the
	 * filter must be lower case with its dot: ".txt" matches "A.TXT", but "txt" or ".TXT" match
	 * nothing, and a name without a dot is never listed.
	 */
	private boolean accept(File file, String filter) {
		if (filter.compareTo(FILTER_ALLOW_ALL) == 0) {
			return true;
		}

		if (file.isDirectory())
			return true;

		int dotIndex = file.getName().lastIndexOf('.');
		if (dotIndex == -1)
			return false;
		String extension = file.getName().substring(dotIndex);
		return extension.toLowerCase().compareTo(filter) == 0;
	}

	public void show() {
		dialog.show();
	}

	private void dismiss() {
		dialog.dismiss();
	}

	private static class FileListAdapter extends BaseAdapter {

		private final ArrayList<FileData> mFileDataArray;
		private final Context mContext;

		private FileListAdapter(Context context, List<FileData> fileDataArray) {
			// The cast holds because makeList always passes an ArrayList.
			mFileDataArray = (ArrayList<FileData>) fileDataArray;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mFileDataArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileDataArray.get(position);
		}

		/**
		 * The id is the row type, not the position; the click handler relies on this to spot the
		 * up row.
		 */
		@Override
		public long getItemId(int position) {
			return mFileDataArray.get(position).mFileType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is built on every call; convertView is not reused.
			FileData file = mFileDataArray.get(position);
			TextViewWithImage textViewWithImage = new TextViewWithImage(mContext);
			textViewWithImage.setText(file.getFileName());

			int fileImage;
			switch (file.getFileType()) {
				case FileData.UP_FOLDER:
					fileImage = R.drawable.up_folder;
					break;
				case FileData.DIRECTORY:
					fileImage = R.drawable.folder;
					break;
				case FileData.FILE:
					fileImage = R.drawable.file;
					break;
				default:
					// -1 makes setImageResource hide the icon.
					fileImage = -1;
			}

			textViewWithImage.setImageResource(fileImage);
			return textViewWithImage;
		}
	}

	public static class TextViewWithImage extends LinearLayout {

		private final ImageView mImage;
		private final TextView mText;

		public TextViewWithImage(Context context) {
			super(context);

			this.setOrientation(HORIZONTAL);
			mImage = new ImageView(context);
			mText = new TextView(context);
			mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));

			// Zero widths with weights 1 and 3 split the row so the icon takes a quarter of the
			// width and the name three quarters.
			LayoutParams imageLayout = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			imageLayout.weight = 1.0f;
			imageLayout.setMargins(0, 2, 0, 2);

			LayoutParams textLayout = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3);
			textLayout.setMargins(0, 2, 0, 2);

			addView(mImage, imageLayout);
			addView(mText, textLayout);
		}

		public CharSequence getText() {
			return mText.getText();
		}

		public void setImageResource(int resourceID) {
			if (resourceID == -1) {
				mImage.setVisibility(GONE);
				return;
			}

			mImage.setImageResource(resourceID);
		}

		public void setText(String text) {
			mText.setText(text);
		}

	}

	private static class FileData implements Comparable<FileData> {
		public static final int UP_FOLDER = 0;
		public static final int DIRECTORY = 1;
		public static final int FILE = 2;
		private static final String PARENT_DIR_SIGN = "../";
		private final String mFileName;
		private final int mFileType;
		private String mFileExt = "";

		private FileData(String fileName, int fileType) {
			// Only the three type constants are accepted; any other value throws
			// IllegalArgumentException.
			if (fileType != UP_FOLDER && fileType != DIRECTORY && fileType != FILE) {
				throw new IllegalArgumentException("Illegal type of file");
			}
			mFileName = fileName;
			mFileType = fileType;
		}

		@Override
		public int compareTo(FileData that) {
			// Subtracting types cannot overflow since they lie in 0..2; a negative result sorts
			// this entry first.
			if (this.mFileType != that.mFileType)
				return this.mFileType - that.mFileType;
			else
				return this.mFileName.compareTo(that.mFileName);
		}

		public String getFileName() {
			return mFileName;
		}

		public int getFileType() {
			return mFileType;
		}
	}

	public enum FileOperation {SAVE, LOAD}

	public interface OnHandleFileListener {
		void handleFile(String filePath);
	}

}
