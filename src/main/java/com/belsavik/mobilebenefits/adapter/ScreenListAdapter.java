/*
 * Joins the lists given to setLists into one list of items and binds each item to a single shared
 * row layout. Each part of the row is shown or hidden according to what the item carries. The
 * adapter is also the ListView's item-click and scroll listener, and it shifts ListView positions
 * by the header view count before indexing its items. The enabled flag is read while binding
 * inputs and buttons and again on clicks; setEnabled redraws so that rows already on screen pick
 * it up. Typed text is written straight into the item's Input object, so whoever holds the items
 * sees the values.
 */
package com.belsavik.mobilebenefits.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belsavik.mobilebenefits.helper.BitmapUtils;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.listener.CloseFormClickListener;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.FileSlotManager;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Input;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the items of a screen's lists one after the other: their lines, a text input to type in,
 * the value of a date or choice input, the thumbnail of an attached photo, a validation message,
 * or, for an action, its button. A tap runs the item's behaviour. A disabled screen takes no taps
 * or typing, except on its close button.
 */
public class ScreenListAdapter extends BaseAdapter implements ListItemsSettable, ErrorPositioner,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private final Context context;
    /**
     * The items of all lists in their given order; adapter position i is index i here.
     */
    private final List<ListItem> listItems = new ArrayList<>();
    private boolean enabled = true;

    public ScreenListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void setLists(List<ScreenList> lists) {
        // Clearing first makes each call replace the previous items rather than append to them; an
        // empty list of lists leaves the adapter empty.
        listItems.clear();
        for (ScreenList list : lists)
            listItems.addAll(list.listItems);
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public ListItem getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever setLists reorders the items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row uses the same layout, so any recycled view fits. Every part below is either
        // set or hidden, so nothing from the previously shown item lingers.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.view_screenlistitem, parent, false);
        ListItem listItem = listItems.get(position);
        bindLines(view.findViewById(R.id.linearlayout_screenlistitem_lines), listItem);
        bindThumbnail(view.findViewById(R.id.imageview_screenlistitem_thumbnail), listItem);
        bindTextInput(view.findViewById(R.id.edittext_screenlistitem_input), listItem);
        TextView valueView = view.findViewById(R.id.textview_screenlistitem_value);
        Input input = listItem.input;
        // Date and choice inputs show their value as plain text. Text inputs use the EditText
        // instead, and items with any other input type, or none, show neither.
        boolean isPicked = input != null && ("Date".equals(input.type) || "Choice".equals(input.type));
        valueView.setVisibility(isPicked ? View.VISIBLE : View.GONE);
        // Setting null on hidden rows clears text left over from a recycled row.
        valueView.setText(isPicked ? getShownValue(input) : null);
        ThemeColorizer.setTextAccentColor(valueView);
        TextView errorView = view.findViewById(R.id.textview_screenlistitem_error);
        errorView.setVisibility(listItem.hasInputValidationError() ? View.VISIBLE : View.GONE);
        errorView.setText(listItem.validationErrorMessage);
        ThemeColorizer.setTextErrorColor(errorView);
        MaterialButton button = view.findViewById(R.id.button_screenlistitem_action);
        button.setVisibility(listItem.onClickListener != null ? View.VISIBLE : View.GONE);
        if (listItem.onClickListener != null) {
            // The button's caption is the first line's name; an action without lines gets no
            // caption.
            button.setText(listItem.lines == null || listItem.lines.isEmpty() ? null : listItem.lines.get(0).name);
            button.setOnClickListener(listItem.onClickListener);
            // A close-form button stays enabled even on a disabled screen, so the user can still
            // leave.
            button.setEnabled(enabled || listItem.onClickListener instanceof CloseFormClickListener);
            ThemeColorizer.setRaisedButtonColors(button);
        }
        return view;
    }

    /**
     * One text a line, "name: value"; an action shows its text on its button instead.
     */
    private void bindLines(LinearLayout linesLayout, ListItem listItem) {
        linesLayout.removeAllViews();
        // Action items are skipped here because the name of their first line is already on the
        // button.
        if (listItem.lines == null || listItem.onClickListener != null)
            return;
        for (Line line : listItem.lines) {
            TextView textView = new TextView(context);
            // A null value shows the name alone and a null name the value alone; a name Plan with
            // value Gold shows "Plan: Gold".
            textView.setText(line.value == null ? line.name : line.name == null ? line.value : line.name + ": " + line.value);
            // The first line added gets the primary colour and every later line the secondary one.
            if (linesLayout.getChildCount() == 0)
                ThemeColorizer.setTextPrimaryColor(textView);
            else
                ThemeColorizer.setTextSecondaryColor(textView);
            linesLayout.addView(textView);
        }
    }

    private void bindThumbnail(ImageView thumbnail, ListItem listItem) {
        Bitmap bitmap = null;
        // Only the first content type is checked, so an item with a file slot needs at least one
        // entry or get(0) throws; files that are not images get no thumbnail.
        if (listItem.fileSlot != null && listItem.uriContentTypes.get(0).mediaType.startsWith("image/"))
            bitmap = BitmapUtils.loadThumbnail(FileSlotManager.getInstance().getFile(context, listItem.fileSlot));
        // A null bitmap clears a recycled row's old image, and the view is then hidden.
        thumbnail.setImageBitmap(bitmap);
        thumbnail.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }

    /**
     * What is typed goes into the input's value, which the item shares with the screen's.
     */
    private void bindTextInput(EditText editText, ListItem listItem) {
        // The watcher lives in the view's tag. Removing the old watcher first stops a recycled
        // EditText from writing into the previous item's input, including when setText runs below.
        TextWatcher previousWatcher = (TextWatcher) editText.getTag();
        if (previousWatcher != null)
            editText.removeTextChangedListener(previousWatcher);
        final Input input = listItem.input;
        boolean isText = input != null && "Text".equals(input.type);
        editText.setVisibility(isText ? View.VISIBLE : View.GONE);
        // Clearing the tag leaves a non-text row with no watcher for the next bind to remove.
        editText.setTag(null);
        if (!isText)
            return;
        // The text is set before the new watcher is attached, so filling the field does not write
        // back into the input.
        editText.setText(input.value);
        editText.setEnabled(enabled);
        editText.setOnFocusChangeListener(listItem.onFocusChangeListener);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                input.value = s.toString();
            }
        };
        editText.addTextChangedListener(watcher);
        editText.setTag(watcher);
    }

    /**
     * A choice shows its name; a date shows as it is kept.
     */
    private String getShownValue(Input input) {
        // Returns the name of the first choice whose value equals the input's value; with no
        // choices or no match, it returns the stored value itself, as a date is kept.
        if (input.choices != null)
            for (Line choice : input.choices)
                if (choice.value != null && choice.value.equals(input.value))
                    return choice.name;
        return input.value;
    }

    @Override
    public int getFirstErrorPosition(ListView listView) {
        // Header views count in ListView positions, so they are added: with one header and the
        // first error on item 2, the result is 3. With no error the result is 0, the top.
        for (int i = 0; i < listItems.size(); i++)
            if (listItems.get(i).hasInputValidationError())
                return i + listView.getHeaderViewsCount();
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The reverse shift: a tap on a header gives a negative index and one on a footer an index
        // past the end. Both are ignored, as are taps on a disabled screen.
        int index = position - ((ListView) parent).getHeaderViewsCount();
        if (!enabled || index < 0 || index >= listItems.size())
            return;
        ListItem listItem = listItems.get(index);
        // Items without a behaviour ignore taps.
        if (listItem.onClickBehavior != null)
            listItem.onClickBehavior.execute(listItem);
    }

    /**
     * A scroll the user starts takes the focus and the keyboard off the text input, whose row is
     * about to be reused.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        View focused = view.findFocus();
        // Only a scroll the user's touch starts acts here; flings and settling leave the focus
        // alone.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL && focused != null) {
            focused.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Required by the scroll-listener interface; nothing is done per scroll step.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
