/*
 * Shows a dialog listing countries that the user can filter by typing and pick from. onCreateView
 * finds the recycler view, then onActivityCreated builds the adapter, attaches it, and starts
 * observing the camera view model's countries. Each emission replaces the cached list and redraws
 * the adapter. Search text filters that cached list. A pick goes to the fragment's own selection
 * view model and sets a flag on the camera view model. onDestroyView detaches the recycler's
 * adapter and layout manager.
 */
package app.gallaza.countries.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gallaza.idenfysdk.core.networking.Resource
import app.lannevan.adapter.CountryListAdapter
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.lannevan.ui.model.Country
import com.gallaza.gallazaSdk.lannevan.ui.viewmodel.CountrySelectionViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.FragmentDialogLifecycleFragment
import com.gallazaSdk.R

class CountriesSelectionDialogFragment : FragmentDialogLifecycleFragment() {

    interface CountrySelectionListener

    /**
     * Scoped to the activity in onCreate, so other screens of the same activity see the same
     * instance.
     */
    private var cameraViewModel: CameraViewModel? = null

    /**
     * Scoped to this fragment and created on first read.
     */
    private val countrySelectionViewModelLazy = lazy { ViewModelProviders.of(this).get(CountrySelectionViewModel::class.java) }
    val countrySelectionViewModel by countrySelectionViewModelLazy

    private var adapter: CountryListAdapter? = null
    /**
     * The unfiltered list from the latest emission; the filter always starts from it, so deleting
     * typed characters widens the results again.
     */
    private var countries: List<Country>? = null

    private var recyclerView: RecyclerView? = null

    private var listener: CountrySelectionListener? = null

    private val countriesObserver = Observer<Resource<List<Country>>> { resource ->
        if (resource == null) return@Observer
        countries = resource.data
        // Safe to dereference only because the observer is registered after the adapter is
        // assigned in onActivityCreated.
        adapter!!.setCountries(countries)
        adapter!!.notifyDataSetChanged()
    }

    companion object {
        fun newInstance(): CountriesSelectionDialogFragment = CountriesSelectionDialogFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraViewModel = ViewModelProviders.of(requireActivity()).get(CameraViewModel::class.java)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onResume() {
        // Makes the dialog fill the width, wrap its height and sit centered, applied before
        // super.onResume.
        if (dialog.window != null) {
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            dialog.setCanceledOnTouchOutside(true)
            val size = Point()
            val window = dialog.window
            val windowManager = window!!.windowManager
            val display = windowManager.defaultDisplay
            display.getSize(size)
            window.setGravity(Gravity.CENTER)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog.setCanceledOnTouchOutside(true)
        isCancelable = true
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SearchView>(R.id.gallaza_search_view_documents_issuing_country).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            // Keeps the countries whose name starts with the typed text, ignoring case
            override fun onQueryTextChange(s: String): Boolean {
                val countriesModifiedViaFilter = ArrayList<Country>()
                if (countries != null) {
                    for (i in 0 until countries!!.size) {
                        // The length check stops substring from going out of range on names
                        // shorter than the query. For example, "li" keeps "Lithuania" but drops
                        // "Latvia".
                        if (countries!![i].name.length >= s.length)
                            if (countries!![i].name.substring(0, s.length).equals(s, ignoreCase = true)) {
                                countriesModifiedViaFilter.add(countries!![i])
                            }
                    }
                    // The adapter is left untouched until the countries have arrived.
                    adapter!!.updateCountries(countriesModifiedViaFilter)
                }
                return true
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val layoutManager = LinearLayoutManager(activity)
        adapter = CountryListAdapter(activity, object : CountryListAdapter.OnCountrySelectedListener {
            override fun onCountrySelected(country: Country) {
                countrySelectionViewModel.selectCountry(country)
                // Besides storing the choice, flags on the shared camera view model that a country
                // was selected.
                cameraViewModel!!.setCountrySelected(true)
            }
        })

        recyclerView?.apply {
            // The qualified name is needed because a plain adapter inside apply means the recycler
            // view's own property.
            adapter = this@CountriesSelectionDialogFragment.adapter
            this.layoutManager = layoutManager
        }

        // Tied to the view lifecycle, so the observation ends with the view and a re-created view
        // does not add a second observer.
        cameraViewModel!!.countries().observe(viewLifecycleOwner!!, countriesObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = true

        val inflatedView = inflater.inflate(R.layout.gallaza_documents_issuing_country_selection_fragment_layout, container, true)

        recyclerView = inflatedView.findViewById(R.id.gallaza_documents_issuing_country_selection_recycler_view)

        val searchView = (inflatedView.findViewById<View>(R.id.gallaza_search_view_documents_issuing_country) as SearchView)

        return inflatedView
    }

    override fun onAttach(context: Context?) {
        // The listener is set only when the host implements the interface; otherwise it stays
        // null.
        if (context is CountrySelectionListener) listener = context
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so the detached fragment does not keep it.
        if (listener != null) listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Inside run, adapter and layoutManager resolve to the recycler view's properties, not the
        // fragment's field. The fragment keeps its adapter, while recyclerView is cleared so the
        // next view finds its own.
        recyclerView?.run {
            adapter = null
            layoutManager = null
            recyclerView = null
        }
    }
}
