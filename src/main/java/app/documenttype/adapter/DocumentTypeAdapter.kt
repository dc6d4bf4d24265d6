/*
 * Shows document types in a RecyclerView, one row each with a localized label and icon, and
 * forwards a tapped row's DocumentTypeClass to the listener. Rows inflate a host-app layout named
 * gallaza_documents_type_item when the app defines one, and the SDK default otherwise. The adapter
 * keeps the list it was given and reads it by position on every bind, so changes to that list show
 * up only after the adapter is notified.
 */
package app.documenttype.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallazaSdk.R

/**
 * The context parameter is nullable, but onCreateViewHolder asserts it with !!, so a context must
 * be supplied before any row is created.
 */
class DocumentTypeAdapter(private val uploadDocumentPhotoTypes: MutableList<DocumentTypeClass>,
                          private val mListener: OnDocumentTypeSelectedListener,
                          private val context: Context?,
                          private val typeface: Typeface) : RecyclerView.Adapter<DocumentTypeAdapter.DocumentTypeViewHolder>() {
    /**
     * Receives the DocumentTypeClass behind the row the user tapped.
     */
    interface OnDocumentTypeSelectedListener {
        fun onDocumentTypeSelected(documentType: DocumentTypeClass)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentTypeAdapter.DocumentTypeViewHolder {
        // A custom "gallaza_documents_type_item" layout overrides the default one when present
        val layoutRes = context!!.resources.getIdentifier("gallaza_documents_type_item", "layout", context.packageName)

        // create a new view
        val itemLayout =
                if (layoutRes == 0)
                    // Both layouts must contain gallaza_document_icon and
                    // gallaza_document_text_view, or the view holder lookups below fail.
                    LayoutInflater.from(parent.context).inflate(R.layout.gallaza_item_view_documents_type_selection, parent, false)
                else
                    LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)

        return DocumentTypeViewHolder(itemLayout)
    }

    // Return the size of your data set (invoked by the layout manager)
    override fun getItemCount(): Int {
        // The count follows the current size of the shared mutable list, not a copy taken at
        // construction.
        return uploadDocumentPhotoTypes.size
    }

    override fun onBindViewHolder(holder: DocumentTypeViewHolder, position: Int) {
        // Branches are checked top to bottom against the row's enum, and each sets one localized
        // label and one drawable. With a null context, the row keeps whatever text and icon its
        // views already hold.
        when {
            uploadDocumentPhotoTypes[position].documentTypeEnum == DocumentTypeEnum.ID_CARD -> {
                if (context != null) {
                    holder.text.text = context.resources.getString(R.string.gallaza_documents_selection_list_item_document_type_id_card)
                    holder.icon.setImageResource(R.drawable.gallaza_ic_documents_type_selection_id_card)
                }
            }

            uploadDocumentPhotoTypes[position].documentTypeEnum == DocumentTypeEnum.PASSPORT -> {
                if (context != null) {
                    holder.text.text = context.resources.getString(R.string.gallaza_documents_selection_list_item_document_type_passport)
                    holder.icon.setImageResource(R.drawable.gallaza_ic_documents_type_selection_passport)
                }
            }

            uploadDocumentPhotoTypes[position].documentTypeEnum == DocumentTypeEnum.DRIVER_LICENSE -> {
                if (context != null) {
                    holder.text.text = context.resources.getString(R.string.gallaza_documents_selection_list_item_document_type_driver_licence)
                    holder.icon.setImageResource(R.drawable.gallaza_ic_documents_type_selection_driver_license)
                }
            }

            uploadDocumentPhotoTypes[position].documentTypeEnum == DocumentTypeEnum.RESIDENCE_PERMIT -> {
                if (context != null) {
                    holder.text.text = context.resources.getString(R.string.gallaza_documents_selection_list_item_document_type_residence_permit)
                    holder.icon.setImageResource(R.drawable.gallaza_ic_documents_type_selection_residence_permit)
                }
            }

            uploadDocumentPhotoTypes[position].documentTypeEnum == DocumentTypeEnum.OTHER -> {
                if (context != null) {
                    holder.text.text = context.resources.getString(R.string.gallaza_documents_selection_list_item_document_type_other)
                    holder.icon.setImageResource(R.drawable.gallaza_ic_documents_type_selection_other)
                }
            }
        }

        // The typeface is applied on every bind, whatever the document type.
        holder.text.typeface = typeface
        // The lambda captures the position at bind time, so a tap reports whichever element sits
        // at that index when the click happens.
        holder.itemView.setOnClickListener {
            mListener.onDocumentTypeSelected(uploadDocumentPhotoTypes[position])
        }
        // The row view is tagged with its document type enum, which can later be read back through
        // itemView.tag.
        holder.itemView.tag = uploadDocumentPhotoTypes[position].documentTypeEnum
    }

    inner class DocumentTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once when the holder is created, so each bind only assigns to these
         * fields.
         */
        val icon: ImageView = itemView.findViewById(R.id.gallaza_document_icon)
        val text: TextView = itemView.findViewById(R.id.gallaza_document_text_view)
    }
}
