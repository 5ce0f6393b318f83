/*
 * Backs a ListView of purchasable products, showing each one's name, exercise count, owned state
 * and a buy button priced from billing SkuDetails. getView reuses row views through a ViewHolder
 * stored in the view tag. For each row it checks ownership first, then picks the button and
 * spinner state from skuDetailsList, isInProgress and connectNetwork. The refresh methods replace
 * that state only; the rows change the next time getView runs, so callers must request a redraw. A
 * tap on the buy button is passed to the ListView as an item click.
 */
package com.melsavex.beartsumego.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.android.billingclient.api.SkuDetails
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.constant.Product

/**
 * The ArrayAdapter superclass gets no items, so getCount is overridden to report the size of
 * products instead.
 */
class ProductListAdapter(context: Context, private val layoutId: Int, private val products: List<Product>, private var ownedProducts: List<Product>, private var skuDetailsList: List<SkuDetails>?, private var connectNetwork: Boolean, private var isInProgress: Boolean): ArrayAdapter<Product>(context, layoutId) {

    companion object {
        /**
         * Caches the child views of a row so that a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            var bargainImageView: ImageView? = null
            var nameTextView: TextView? = null
            var descTextView: TextView? = null
            var purchaseButton: Button? = null
            var purchasedTextView: TextView? = null
            var loadingProgressBar: ProgressBar? = null
        }
    }

    override fun getCount(): Int {
        return products.count()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // A new row is inflated without a parent and is tagged with a fresh holder; a recycled row
        // must already carry its holder in the tag.
        val v: View = convertView ?: LayoutInflater.from(context).inflate(layoutId, null)
        val vHolder: ViewHolder
        if (null == convertView) {
            vHolder = ViewHolder()
            vHolder.bargainImageView = v.findViewById(R.id.bargainImageView)
            vHolder.nameTextView = v.findViewById(R.id.nameTextView)
            vHolder.descTextView = v.findViewById(R.id.descTextView)
            vHolder.purchaseButton = v.findViewById(R.id.purchaseButton)
            vHolder.purchasedTextView = v.findViewById(R.id.purchasedTextView)
            vHolder.loadingProgressBar = v.findViewById(R.id.loadingProgressBar)
            v.tag = vHolder
        }
        else {
            vHolder = v.tag as ViewHolder
        }

        val product = products[position]

        val levelPart = context.getString(R.string.level)
        val exCountPart = context.getString(R.string.adpvc_ex_unit)

        // 4番目の項目はセット商品として表示
        if (position == 3) {
            // Row 3 reads as the level label plus the 1-to-3 set name, with 270 exercises and the
            // bargain image; other rows read as the level label plus the 1-based index with 90
            // exercises, so row 0 becomes the label followed by 1.
            val namePart = context.getString(R.string.adpvc_1to3) + " " + context.getString(R.string.adpvc_set)
            vHolder.nameTextView!!.text = "$levelPart$namePart"
            vHolder.descTextView!!.text = "270$exCountPart"
            vHolder.bargainImageView!!.visibility = View.VISIBLE
        }
        else {
            vHolder.nameTextView!!.text = "$levelPart${position+1}"
            vHolder.descTextView!!.text = "90$exCountPart"
            vHolder.bargainImageView!!.visibility = View.INVISIBLE
        }

        product.section().rawValue

        // Passes the tap to the ListView's item-click listener with this row's position and an id
        // of 0, so the purchase is handled there.
        vHolder.purchaseButton!!.setOnClickListener {
            (parent as ListView).performItemClick(it, position, 0)
        }

        // 展開した商品がすべて購入済みかどうか
        var isProductsPurchased = true
        // The product is shown as owned only when every product from expand() is in ownedProducts;
        // a single missing one clears the flag.
        for (p in product.expand()) {
            if (ownedProducts.contains(p)) continue else {
                isProductsPurchased = false
                break
            }
        }

        // Owned rows return early, so the rest of the button, spinner and price setup runs only
        // for rows not yet bought.
        if (isProductsPurchased) {
            vHolder.purchaseButton!!.visibility = View.INVISIBLE
            vHolder.purchasedTextView!!.visibility = View.VISIBLE
            vHolder.loadingProgressBar!!.visibility = View.GONE
            return v
        }

        vHolder.purchaseButton!!.visibility = View.VISIBLE
        vHolder.purchasedTextView!!.visibility = View.INVISIBLE

        // Both branches tint the spinner white: before Lollipop through a DrawableCompat wrap and
        // unwrap, and otherwise with an SRC_IN colour filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val drawable = DrawableCompat.wrap(vHolder.loadingProgressBar!!.indeterminateDrawable)
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.white))
            vHolder.loadingProgressBar!!.indeterminateDrawable = DrawableCompat.unwrap(drawable)
        }
        else {
            vHolder.loadingProgressBar!!.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
        }

        if (skuDetailsList!= null) {

            if (!isInProgress) {
                vHolder.loadingProgressBar!!.visibility = View.GONE
                vHolder.purchaseButton!!.isEnabled = true
                // The button shows the price of the SkuDetails whose sku equals productId(); the
                // first match wins.
                for (d in skuDetailsList!!) {
                    if (product.productId() == d.sku) {
                        vHolder.purchaseButton!!.text = d.price
                        break
                    }
                }
            }
            else {

                // 与えられた価格リストを持っているが、取引中に必要なデータを取得している場合
                vHolder.loadingProgressBar!!.visibility = View.VISIBLE
                // The text is blanked so the spinner shows in place of the price; isEnabled is not
                // changed here.
                vHolder.purchaseButton!!.text = ""
            }
        }
        else {

            // 与えられた価格リストが無い場合は現在状況に応じて、取得中or再取得待ち
            if (!connectNetwork) {
                // With no network the spinner is hidden and the button is disabled, waiting for a
                // retry; with a network the spinner shows while prices load.
                vHolder.loadingProgressBar!!.visibility = View.GONE
                vHolder.purchaseButton!!.isEnabled = false
            }
            else {
                vHolder.loadingProgressBar!!.visibility = View.VISIBLE
                vHolder.purchaseButton!!.isEnabled = false
            }
        }
        return v
    }

    /**
     * Passing null returns every unowned row to the loading or offline state.
     */
    fun refreshSkuDetailsList(list: List<SkuDetails>?) {
        skuDetailsList = list
    }

    fun refreshOwnedProducts(list: List<Product>) {
        ownedProducts = list
    }

    fun refreshIsInProgress(pIsInProgress: Boolean) {
        isInProgress = pIsInProgress
    }
}
