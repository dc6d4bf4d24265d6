/*
 * Shows a list of countries, each row with its flag and name, and reports a tapped country to the
 * listener given at construction. The list is held by reference. setCountries swaps it without a
 * refresh, while updateCountries also tells the view to rebind every row.
 */
package app.lannevan.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallazaSdk.R;
import com.gallaza.gallazaSdk.lannevan.ui.model.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.CountryViewHolder> {

    private List<Country> countries = new ArrayList<>();
    private OnCountrySelectedListener listener;

    public CountryListAdapter(Context context, OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }

    public void updateCountries(List<Country> countries) {
        this.countries = countries;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallaza_item_view_documents_issuing_country_selection, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {
        final Country country;
        // A null entry is left unbound, so its recycled row keeps the name, flag and click action
        // it showed before.
        if ((country = countries.get(position)) != null) {

            holder.countryName.setText(country.getName());
            holder.flag.setImageResource(country.getFlagResId());

            // Each bind sets a fresh listener that captures this row's country, so a recycled row
            // reports its current entry.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCountrySelected(country);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound.
        return countries != null ? countries.size() : 0;
    }

    class CountryViewHolder extends RecyclerView.ViewHolder {

        public ImageView flag;
        public TextView countryName;

        CountryViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder and reused on each bind.
            flag = itemView.findViewById(R.id.gallaza_iv_item_view_documents_issuing_country_selection);
            countryName = itemView.findViewById(R.id.gallaza_tv_item_view_documents_issuing_country_selection);

        }

    }

    public interface OnCountrySelectedListener {

        void onCountrySelected(Country country);

    }

}
