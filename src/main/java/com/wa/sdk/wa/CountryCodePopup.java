/*
 * Shows a searchable drop-down list of countries with their flags and dialing codes, and reports
 * the one the user taps. The constructor copies the full list, inflates the layout and fills the
 * RecyclerView with every country. Typing in the search box is debounced on the main thread. It
 * then rebuilds filteredCountries by dial code, ISO code or name, and showCountries copies that
 * into the adapter. A tapped row goes through the adapter's listener to onCountrySelected, which
 * resolves the flag resource, notifies OnCountrySelectListener and dismisses the popup.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.wa.common.utils.IntlDialingCodeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CountryCodePopup extends PopupWindow {
    /**
     * Full, unfiltered list, filled once in the constructor. Each search filters from this list,
     * never from an earlier result.
     */
    private final ArrayList<DialingCodeBean> countries = new ArrayList<>();
    /**
     * Current matches. Its contents are copied into the adapter's own list, so clearing this list
     * does not empty the visible rows by itself.
     */
    private final ArrayList<DialingCodeBean> filteredCountries = new ArrayList<>();

    private RecyclerView recyclerView;
    private CountryAdapter adapter;
    private View emptyView;

    private OnCountrySelectListener listener;

    public void setListener(OnCountrySelectListener listener) {
        this.listener = listener;
    }

    public interface OnCountrySelectListener {
        void onCountrySelected(DialingCodeBean country, int flagResId); // 回调国旗图片资源 ID
    }

    public CountryCodePopup(final Context context, List<DialingCodeBean> countries, int widthInParent) {
        super(context);
        this.countries.addAll(countries);
        // initPopup must run first, because setupList reads recyclerView and the content view that
        // it sets. searchWatcher is a field initializer, so it already exists when initPopup
        // attaches it.
        initPopup(context, widthInParent);
        setupList();
    }

    private void initPopup(Context context, int widthInParent) {
        View contentView = View.inflate(context, R.layout.wa_sdk_popup_country_number, null);
        setContentView(contentView);
        LogUtil.w(LogTags.TAG, "WAIntlDialingCodePopup: widthInParent:" + widthInParent);
        // PopupWindow.setWidth takes pixels. The popup is made about 5dp wider than widthInParent
        // so it can overhang the anchor on both sides.
        setWidth(widthInParent + getOffsetPx());
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable PopupWindow lets the search EditText receive keyboard input.
        setFocusable(true);

        // 搜索框
        EditText etSearch = contentView.findViewById(R.id.wa_edt_search);
        etSearch.addTextChangedListener(searchWatcher);

        // RecyclerView设置
        recyclerView = contentView.findViewById(R.id.wa_recv_country_number);
        emptyView = contentView.findViewById(R.id.wa_tv_empty_data);
    }

    private void setupList() {
        final Context context = getContentView().getContext();
        adapter = new CountryAdapter();

        // Set the listener for item clicks in the adapter
        adapter.setListener(country -> onCountrySelected(context, country));

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The list starts with every country, so the popup opens unfiltered.
        filteredCountries.addAll(countries);
        showCountries(filteredCountries); // Display the list of countries
    }

    private void onCountrySelected(Context context, DialingCodeBean country) {
        LogUtil.d(LogTags.TAG, "选择国家：" + country.getName() + "，简码：" + country.getIso2() + "，区号：" + country.getDialCode());
        // With no listener set, a tap still dismisses the popup without reporting anything.
        if (listener != null) {
            listener.onCountrySelected(country,
                    IntlDialingCodeUtils.getFlagResId(context, country.getIso2()));
        }
        dismiss();
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        // Bound to the main looper, so the filtering and the view updates it triggers always run
        // on the UI thread.
        private final Handler handler = new Handler(Looper.getMainLooper(), this::onDelayedSearch);

        private boolean onDelayedSearch(Message msg) {
            filterCountries((String) msg.obj);
            return true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            scheduleSearch(s);
        }

        // Debounces the search by one second after the last edit
        private void scheduleSearch(final Editable s) {
            // Cancels any pending search. Typing "u" and then "us" within one second runs a single
            // search, for "us".
            handler.removeMessages(100);

            Message message = new Message();
            message.what = 100;
            // The Editable keeps changing as the user types, so its text is copied to a String at
            // this point.
            message.obj = s.toString();

            handler.sendMessageDelayed(message, 1000);
        }

        private void filterCountries(String query) {
            filteredCountries.clear();
            // Clearing the search box restores the full list.
            if (TextUtils.isEmpty(query)) {
                filteredCountries.addAll(countries);
                showCountries(filteredCountries);
                return;
            }

            // An optional "+" followed by 1 to 5 digits is treated as a dial code. "44" matches
            // "+44" and also "+244", because the check is a substring test against "+" plus the
            // code.
            boolean isDialCode = Pattern.matches("^[+]?\\d{1,5}$", query);
            // Only two letters of a single case count as an ISO code. "us" and "US" match here,
            // while "Us" falls through to the name search. The lowercased query is compared with
            // iso2 as it is stored.
            boolean isIso2 = Pattern.matches("^[a-z]{2}$|^[A-Z]{2}$", query);

            for (int i = 0; i < countries.size(); i++) {
                DialingCodeBean country = countries.get(i);

                final String name = country.getName();
                final String iso2 = country.getIso2();
                final String dialCode = "+" + country.getDialCode();

                if (isDialCode) {
                    if (dialCode.contains(query)) {
                        filteredCountries.add(country);
                    }
                } else if (isIso2) {
                    if (iso2.contains(query.toLowerCase())) {
                        filteredCountries.add(country);
                    }
                } else {
                    // Any other query is a case-insensitive substring match on the country name.
                    if (name.toLowerCase().contains(query.toLowerCase())) {
                        filteredCountries.add(country);
                    }
                }
            }
            showCountries(filteredCountries);
        }
    };

    private void showCountries(ArrayList<DialingCodeBean> filteredCountries) {
        adapter.countries.clear();
        adapter.countries.addAll(filteredCountries);
        // The adapter's list is replaced completely, so the whole list is redrawn.
        adapter.notifyDataSetChanged();
        // With no matches, the list is hidden and the empty-data view is shown instead.
        if (filteredCountries.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private int getOffsetPx() {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // Converts 5dp to pixels, rounded to the nearest pixel. At density 2.75 this gives 5 ×
        // 2.75 + 0.5 = 14.25, which becomes 14px.
        return (int) (5 * scale + 0.5f);
    }

    public void showAsDropDownCentered(View anchor, ViewGroup parentView) {
        Rect rect = new Rect();
        anchor.getDrawingRect(rect);
        // getDrawingRect gives the anchor's bounds in its own coordinates. Converting them to
        // parentView's coordinates makes rect.left the anchor's x position inside the parent.
        parentView.offsetDescendantRectToMyCoords(anchor, rect);
        // 向左偏移到父布局左边缘，再减去一半额外宽度
        // The vertical offset counts from the anchor's bottom, so 0 puts the popup right under it.
        super.showAsDropDown(anchor, -rect.left - getOffsetPx() / 2, 0);
    }

    private static class CountryViewHolder extends RecyclerView.ViewHolder {
        private ImageView flagView;
        private TextView nameView;
        private TextView numberView;

        public CountryViewHolder(View itemView) {
            super(itemView);
            flagView = itemView.findViewById(R.id.wa_iv_flag);
            nameView = itemView.findViewById(R.id.wa_tv_name);
            numberView = itemView.findViewById(R.id.wa_tv_number);
        }

        public void bind(final DialingCodeBean country, final CountryAdapter.OnItemClickListener listener) {
            final Context context = itemView.getContext();
            final String name = country.getName();
            final String iso2 = country.getIso2();
            final String dialCode = "+" + country.getDialCode();
            flagView.setImageResource(IntlDialingCodeUtils.getFlagResId(context, iso2));
            nameView.setText(name);
            numberView.setText(dialCode);

            // The click listener is set again on every bind, because holders are recycled and the
            // listener must capture the country now bound to this row.
            itemView.setOnClickListener(v -> listener.onItemClick(country)); // Handle item click using callback
        }
    }

    // Adapter 用于设置数据并产生ViewHolder
    private static class CountryAdapter extends RecyclerView.Adapter<CountryViewHolder> {
        /**
         * Holds the adapter's own copy of the rows. Only showCountries changes it, and then it
         * calls notifyDataSetChanged.
         */
        private final List<DialingCodeBean> countries = new ArrayList<>();

        private OnItemClickListener listener;

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches each row itself. The parent
            // is passed only so that the row's layout params are resolved.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wa_sdk_item_country_number, parent, false);
            return new CountryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            holder.bind(countries.get(position), listener);
        }

        @Override
        public int getItemCount() {
            return this.countries.size();
        }

        // Define the listener for item click events
        public interface OnItemClickListener {
            void onItemClick(DialingCodeBean country);
        }

    }
}
