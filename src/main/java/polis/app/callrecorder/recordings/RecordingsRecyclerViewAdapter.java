/*
 * Shows call recordings as RecyclerView rows and keeps a multi-selection as a sparse set of
 * adapter positions. Row clicks, long clicks and photo taps go to the owning fragment, which
 * decides whether to commit pending deletes, change the selection or open a recording; it then
 * calls back into toggleSelection, setSelected, clearSelection or selectAll. The rename and note
 * dialogs edit a RecordingInfo in place, store it through a short-lived RecordDatabase, and
 * refresh only that row with notifyItemChanged. Selection is keyed by position, not by recording,
 * so each key means whatever row currently sits at that position.
 */
package polis.app.callrecorder.recordings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.ContactLookup;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;
import polis.app.callrecorder.filter.FilterEntry;
import polis.app.callrecorder.notification.keeprec.ContactItem;
import polis.app.callrecorder.notification.keeprec.ContactsAdapter;
import polis.app.callrecorder.settings.RecordingFilterActivity;

public class RecordingsRecyclerViewAdapter extends RecyclerView.Adapter<RecordingsRecyclerViewAdapter.RecordingViewHolder> {
  private static final String TAG = "RecordingsRecyclerViewAdapter";
  /**
   * Contact picked from the rename dropdown. onSuggestionSelected sets it, applyRename reads it,
   * and it is reset to null when a rename dialog opens and after each rename attempt.
   */
  private ContactItem selectedSuggestion;
  /**
   * The caller's list, held without copying. Rename and note edits change its elements in place.
   */
  private List<RecordingInfo> recordings;
  private RecordingsFragment listener;
  private ContactLookup contactLookup;
  private Context context;
  /**
   * Holds only true entries, because deselection deletes the key. That makes size() equal to the
   * number of selected rows.
   */
  private SparseBooleanArray selectedPositions;
  /**
   * Refers only to the most recently inflated row.
   */
  private View rowView;

  public RecordingsRecyclerViewAdapter(RecordingsFragment listener, Context context, List<RecordingInfo> recordings) {
    this.listener = listener;
    this.context = context;
    this.recordings = recordings;
    contactLookup = new ContactLookup(context);
    selectedPositions = new SparseBooleanArray();
  }

  @Override
  public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recording, parent, false);

    return new RecordingViewHolder(rowView);
  }

  @Override
  public void onBindViewHolder(RecordingViewHolder holder, int position) {
    // Set again on every bind because holders are recycled. The lambda captures the holder rather
    // than the position, so the menu acts on the holder's adapter position at click time.
    holder.menuButton.setOnClickListener(v -> showPopupMenu(holder, v));

    // SparseBooleanArray.get returns false for positions that were never stored.
    if (selectedPositions.get(position)) {
      // A selected row shows a check mark instead of the contact photo. The parent's selected and
      // activated state is set here too.
      holder.photo.setImageResource(R.drawable.ic_check_circle);
      ((View) holder.photo.getParent()).setSelected(true);
      ((View) holder.photo.getParent()).setActivated(true);
    } else {
      holder.photo.setImageDrawable(contactLookup.getContactDrawable(recordings.get(position).getPhoneNumber()));
      ((View) holder.photo.getParent()).setSelected(false);
      ((View) holder.photo.getParent()).setActivated(false);
    }

    holder.photo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Pending deletes are committed before the selection changes. The position is read at tap
        // time, not bind time.
        listener.commitPendingDeletes();
        listener.updateSelection(holder, holder.getAdapterPosition());
      }
    });

    // This is a substring test. A call state containing "In" shows the incoming icon, and every
    // other value, including an empty one, shows the outgoing icon.
    if (recordings.get(position).getCallState().contains("In")) {
      holder.callStateIcon.setImageResource(R.drawable.call_incoming_normal);
    } else {
      holder.callStateIcon.setImageResource(R.drawable.call_outgoing_normal);
    }

    // Only a locked value of exactly 1 shows the overlay. INVISIBLE keeps the overlay's layout
    // space, unlike GONE.
    if (recordings.get(position).getLocked() == 1) {
      holder.lockOverlay.setVisibility(View.VISIBLE);
    } else {
      holder.lockOverlay.setVisibility(View.INVISIBLE);
    }

    holder.nameText.setText(recordings.get(position).getContactName());

    String note = recordings.get(position).getNote();

    // Null and empty notes both collapse the note line. Visibility is set on every branch because
    // a recycled holder may still carry the state of its previous row.
    if (note == null) {
      holder.noteText.setVisibility(View.GONE);
    } else if (note.contentEquals("")) {
      holder.noteText.setVisibility(View.GONE);
    } else {
      holder.noteText.setVisibility(View.VISIBLE);
      holder.noteText.setText(recordings.get(position).getNote());
    }

    // Times under a minute old round to minutes, and anything older than a week shows an absolute
    // date. Flags 0 uses the default formatting.
    holder.dateText.setText(DateUtils.getRelativeDateTimeString(context, recordings.get(position).getTimestamp(),
        DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));

    holder.durationText.setText(recordings.get(position).getFormattedDuration());
  }

  private void showPopupMenu(RecordingViewHolder holder, View view) {
    PopupMenu popupMenu = new PopupMenu(context, view);
    popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
    popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(holder, item));
    popupMenu.show();
  }

  /**
   * Each action reads the recording at the holder's current adapter position. Unknown item ids are
   * ignored, and every path returns false.
   */
  private boolean onMenuItemSelected(RecordingViewHolder holder, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_rec_info:
        showRecordingInfo(recordings.get(holder.getAdapterPosition()));
        break;
      case R.id.menu_rename:
        showRenameDialog(recordings.get(holder.getAdapterPosition()), holder.getAdapterPosition());
        break;
      case R.id.menu_add_to_filter:
        addToFilter(recordings.get(holder.getAdapterPosition()).getPhoneNumber());
        break;
      case R.id.menu_dail:
        dialNumber(recordings.get(holder.getAdapterPosition()).getPhoneNumber());
        break;
      case R.id.menu_note:
        showNoteDialog(recordings.get(holder.getAdapterPosition()), holder.getAdapterPosition());
        break;
    }

    return false;
  }

  @Override
  public int getItemCount() {
    return recordings.size();
  }

  /**
   * The check mark is set before the scale animation starts. Clearing the animation at its end
   * leaves the view without an animation attached.
   */
  private void animateSelected(RecordingViewHolder holder) {
    Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        holder.photo.clearAnimation();
      }

      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });

    holder.photo.setImageResource(R.drawable.ic_check_circle);
    holder.photo.startAnimation(animation);
  }

  private void animateDeselected(RecordingViewHolder holder) {
    Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale);

    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // The contact photo is swapped back in as the animation starts, so the check mark shrinks
        // into the photo.
        holder.photo.setImageDrawable(contactLookup.getContactDrawable(recordings.get(holder.getAdapterPosition()).getPhoneNumber()));
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        holder.photo.clearAnimation();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

    });

    holder.photo.startAnimation(animation);
  }

  /**
   * Opens a rename dialog prefilled with the current name. The dropdown adapter starts with an
   * empty list.
   */
  private void showRenameDialog(RecordingInfo recording, int position) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    AppCompatAutoCompleteTextView suggestionInput = new AppCompatAutoCompleteTextView(context);
    // A suggestion picked in an earlier, cancelled dialog does not carry into this one.
    selectedSuggestion = null;
    suggestionInput.setText(recording.getContactName());
    // Selecting all the text lets the first keystroke replace the whole name.
    suggestionInput.selectAll();

    // show the soft keyboard once the input field is on screen
    suggestionInput.postDelayed(() -> showKeyboard(suggestionInput), 1000);
    // A tapped suggestion sets both the field text and selectedSuggestion.
    suggestionInput.setOnItemClickListener((adapterView, view, itemPosition, id) -> onSuggestionSelected(suggestionInput, adapterView, view, itemPosition, id));

    String positiveText = context.getString(R.string.rename);
    suggestionInput.setAdapter(new ContactsAdapter(context, new ArrayList<>()));

    builder.setTitle(R.string.rename);
    builder.setView(suggestionInput);
    // Cancel does nothing. A stale selectedSuggestion is cleared the next time this dialog opens.
    builder.setPositiveButton(positiveText, (dialog, which) -> applyRename(suggestionInput, recording, position, dialog, which));
    builder.setNegativeButton(R.string.cancel, (dialog, which) -> ignoreDialogClick(dialog, which));
    builder.create().show();
  }

  private void showKeyboard(AppCompatAutoCompleteTextView suggestionInput) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(suggestionInput, InputMethodManager.SHOW_IMPLICIT);
  }

  private void onSuggestionSelected(AppCompatAutoCompleteTextView suggestionInput, AdapterView adapterView, View view, int position, long id) {
    selectedSuggestion = (ContactItem) adapterView.getItemAtPosition(position);
    suggestionInput.setText(selectedSuggestion.getName());
  }

  /**
   * If nothing was picked and the text is unchanged, the method returns without touching anything.
   * Otherwise the typed text is used as both the name and the number.
   */
  private void applyRename(AppCompatAutoCompleteTextView suggestionInput, RecordingInfo recording, int position, DialogInterface dialog, int which) {
    if (selectedSuggestion == null) {
      if (suggestionInput.getText().toString().contentEquals(recording.getContactName())) {
        return;
      }

      selectedSuggestion = new ContactItem(suggestionInput.getText().toString(), suggestionInput.getText().toString());
    }

    File file = new File(recording.getFileName());
    // Every literal occurrence of the old number in the path is replaced, and quoting keeps
    // characters such as + or $ literal. Example: "/rec/In_+123_a.m4a", with the old number "+123"
    // and the typed text "Bob", becomes "/rec/In_Bob_a.m4a".
    String newName = recording.getFileName().replaceAll(Pattern.quote(recording.getPhoneNumber()), Matcher.quoteReplacement(selectedSuggestion.getPhoneNumber()));
    File to = new File(newName);

    // The record and the row are updated only when the file rename succeeds. On failure nothing is
    // stored, but selectedSuggestion is still cleared.
    if (file.renameTo(to)) {
      RecordDatabase recordDatabase = new RecordDatabase(context);
      recording.setFileName(newName);
      recording.setContactName(selectedSuggestion.getName());
      recording.setPhoneNumber(selectedSuggestion.getPhoneNumber());
      recordDatabase.updateRecord(recording);
      recordDatabase.close();
      notifyItemChanged(position);
    }

    selectedSuggestion = null;
  }

  /**
   * Handler for the Cancel button. The dialog closes on its own, so there is nothing to do.
   */
  private static void ignoreDialogClick(DialogInterface dialog, int which) {

  }

  /**
   * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
   */
  private void dialNumber(String number) {
    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
    dialIntent.setData(Uri.parse("tel:" + number));

    // Checking resolveActivity avoids ActivityNotFoundException on devices with no dialer.
    if (dialIntent.resolveActivity(context.getPackageManager()) != null) {
      context.startActivity(dialIntent);
      AppLog.log(TAG, "dial to " + number);
    }
  }

  /**
   * An empty or null note gives an "add" button. An existing note gives "save" plus a delete
   * button.
   */
  private void showNoteDialog(RecordingInfo recording, int position) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    TextInputEditText dialogInputText;

    dialogInputText = new TextInputEditText(context);
    dialogInputText.setText(recording.getNote());

    String positiveText = context.getString(R.string.add);

    if (recording.getNote() != null && !recording.getNote().contentEquals("")) {
      positiveText = context.getString(R.string.save);
    }

    dialog.setTitle(R.string.note);
    dialog.setView(dialogInputText);
    dialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Saving an empty field stores "", which bind treats as no note.
        recording.setNote(dialogInputText.getText().toString());
        RecordDatabase recordDatabase = new RecordDatabase(context);
        recordDatabase.updateRecord(recording);
        recordDatabase.close();
        notifyItemChanged(position);
      }
    });

    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    // Whether to offer delete is decided by comparing the button label with the save string.
    if (positiveText.contentEquals(context.getString(R.string.save))) {
      dialog.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Deleting stores "" rather than null.
          recording.setNote("");
          RecordDatabase recordDatabase = new RecordDatabase(context);
          recordDatabase.updateRecord(recording);
          recordDatabase.close();
          notifyItemChanged(position);
        }
      });
    }

    dialog.create().show();
  }

  private void showRecordingInfo(RecordingInfo recordingInfo) {
    // This cast requires the adapter's context to be an Activity. Any other context throws
    // ClassCastException.
    View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.recording_item_info, null);
    ImageView image = dialogView.findViewById(R.id.info_contact_image);
    image.setImageDrawable(contactLookup.getContactDrawable(recordingInfo.getPhoneNumber()));
    ImageView imageViewCallState = dialogView.findViewById(R.id.info_call_state);

    // Unlike the row, a state containing neither "In" nor "Out" leaves the icon as the layout sets
    // it.
    if (recordingInfo.getCallState().contains("In")) {
      imageViewCallState.setImageResource(R.drawable.call_incoming_normal);
    } else if (recordingInfo.getCallState().contains("Out")) {
      imageViewCallState.setImageResource(R.drawable.call_outgoing_normal);
    }

    TextView nameText = dialogView.findViewById(R.id.info_contact_name);
    nameText.setText(recordingInfo.getContactName());

    TextView dateText = dialogView.findViewById(R.id.info_call_date);
    dateText.setText(recordingInfo.getFormattedDate());

    TextView durationText = dialogView.findViewById(R.id.info_call_duration);
    durationText.setText(recordingInfo.getFormattedDuration());

    TextView noteText = dialogView.findViewById(R.id.info_note);
    noteText.setText(recordingInfo.getNote());

    TextView numberText = dialogView.findViewById(R.id.info_phone_number);
    numberText.setText(recordingInfo.getPhoneNumber());

    TextView filePath = dialogView.findViewById(R.id.info_path);
    filePath.setText(recordingInfo.getFileName());

    TextView fileSize = dialogView.findViewById(R.id.info_file_size);
    // File.length returns 0 for a missing file, which shows as "0 B".
    fileSize.setText(formatFileSize(new File(recordingInfo.getFileName()).length(), true));

    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    dialog.setView(dialogView);
    dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    dialog.create().show();
  }

  /**
   * flag true uses base 1000 with SI prefixes such as "kB". flag false uses base 1024 with binary
   * prefixes such as "KiB". Output uses the default locale, so the decimal separator may be a
   * comma.
   */
  private static String formatFileSize(long size, boolean flag) {
    int k;
    if (flag) {
      k = 1000;
    } else {
      k = 1024;
    }

    // Sizes below one unit, including 0 and negatives, return plain bytes. This also keeps z at
    // least 1, so charAt(z - 1) stays in range.
    if (size < k) {
      return size + " B";
    }

    // z is the whole number of unit steps. Example: size 1,500,000 with k 1000 gives log ratio
    // 2.18, so z is 2 and the result is "1.5 MB". Size 1536 with k 1024 gives z 1 and "1.5 KiB".
    int z = (int) (Math.log(size) / Math.log(k));

    return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(k, z), (flag ? "kMGTPE" : "KMGTPE").charAt(z - 1) + (flag ? "" : "i"));
  }

  /**
   * Stores a filter entry for the number, then opens the filter screen so the user can see it.
   */
  private void addToFilter(String phoneNumber) {
    RecordDatabase recordingDatabase = new RecordDatabase(context);
    recordingDatabase.insertFilterEntry(new FilterEntry(phoneNumber, context));
    recordingDatabase.close();

    Intent showFilter = new Intent(context, RecordingFilterActivity.class);
    context.startActivity(showFilter);
  }

  public void toggleSelection(RecordingViewHolder holder, int position) {
    setSelected(holder, position, !selectedPositions.get(position));
  }

  /**
   * Runs from the last index down because delete removes entries and shifts later indexes. Each
   * freed position is rebound so it shows the contact photo again.
   */
  public void clearSelection() {
    AppLog.log(TAG, "Size of selected = " + String.valueOf(selectedPositions.size()));

    for (int i = selectedPositions.size() - 1; i >= 0; i--) {
      int key = selectedPositions.keyAt(i);
      AppLog.log(TAG, "unselected = " + String.valueOf(key));
      selectedPositions.delete(key);
      notifyItemChanged(key);
    }

    AppLog.log(TAG, "Size of selected = " + String.valueOf(selectedPositions.size()));
  }

  /**
   * Deselecting deletes the key instead of storing false, which keeps getSelectedCount accurate.
   * The animation runs first, then notifyItemChanged rebinds the row from the new state.
   */
  public void setSelected(RecordingViewHolder holder, int index, boolean isSelected) {
    if (isSelected) {
      selectedPositions.put(index, true);
      animateSelected(holder);
    } else {
      selectedPositions.delete(index);
      animateDeselected(holder);
    }

    AppLog.log(TAG, "selected = " + String.valueOf(index));
    notifyItemChanged(index);
  }

  public int getSelectedCount() {
    return selectedPositions.size();
  }

  /**
   * Returns the internal array itself, so any change the caller makes alters the adapter's
   * selection.
   */
  public SparseBooleanArray getSelectedItems() {
    return selectedPositions;
  }

  /**
   * This is a non-static inner class, so clicks can read the adapter's selection and fragment.
   * View lookups are done once per holder.
   */
  public class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private TextView nameText;
    private TextView dateText;
    private TextView durationText;
    private ImageView photo;
    private ImageView menuButton;
    private TextView noteText;
    private ImageView callStateIcon;
    private FrameLayout lockOverlay;
    private CardView cardView;

    public RecordingViewHolder(View itemView) {
      super(itemView);
      photo = itemView.findViewById(R.id.contactPhoto);
      lockOverlay = itemView.findViewById(R.id.frame_layout_lock);
      callStateIcon = itemView.findViewById(R.id.callState);
      nameText = itemView.findViewById(R.id.contact_name);
      dateText = itemView.findViewById(R.id.callDate);
      durationText = itemView.findViewById(R.id.call_duration);
      menuButton = itemView.findViewById(R.id.image_menu_more);
      noteText = itemView.findViewById(R.id.note);
      cardView = itemView.findViewById(R.id.record_card_view);
      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {

      // A click that arrives while deletes are pending only commits them. Otherwise a click
      // changes the selection while any row is selected, and opens the recording when none is.
      if (listener.deletedRecordings.size() > 0) {
        listener.commitPendingDeletes();
      } else if (selectedPositions.size() > 0) {
        listener.updateSelection(this, getAdapterPosition());
      } else {
        listener.openRecording(getAdapterPosition());
      }
    }

    @Override
    public boolean onLongClick(View v) {
      listener.commitPendingDeletes();
      listener.updateSelection(this, getAdapterPosition());
      // Consumed, so the click that would follow does not toggle the row back.
      return true;
    }
  }

  /**
   * Marks every position and rebinds each row one at a time, with no animation. Every row shows
   * the check mark through onBindViewHolder.
   */
  public void selectAll() {
    for (int i = 0; i < recordings.size(); i++) {
      selectedPositions.put(i, true);
      notifyItemChanged(i);
    }
  }
}
