// Stand-in for the etiennelawlor ImageGallery library's full-screen gallery, which no registry here
// serves: an activity that pages through the image URLs given in KEY_IMAGES, full screen, each drawn
// by the loader the app sets with setFullScreenImageLoader.
package com.etiennelawlor.imagegallery.library.activities

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Pages through the URLs in KEY_IMAGES on a black ViewPager, each page a LinearLayout wrapping a
 * match-parent ImageView that goes to the loader set in the companion; with no loader set, pages
 * stay blank, and a missing extra gives no pages.
 */
class FullScreenImageGalleryActivity : Activity() {

    fun interface FullScreenImageLoader {
        fun loadFullScreenImage(imageView: ImageView, imageUrl: String, width: Int, background: LinearLayout)
    }

    companion object {
        const val KEY_IMAGES = "KEY_IMAGES"
        const val KEY_TITLE = "KEY_TITLE"

        private var imageLoader: FullScreenImageLoader? = null

        @JvmStatic
        fun setFullScreenImageLoader(loader: FullScreenImageLoader) {
            imageLoader = loader
        }
    }

    lateinit var pager: ViewPager
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val images = intent.getStringArrayListExtra(KEY_IMAGES) ?: arrayListOf()
        title = intent.getStringExtra(KEY_TITLE)
        pager = ViewPager(this).apply {
            id = View.generateViewId()
            setBackgroundColor(Color.BLACK)
            adapter = object : PagerAdapter() {
                override fun getCount() = images.size

                override fun isViewFromObject(view: View, item: Any) = view === item

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val background = LinearLayout(container.context)
                    val imageView = ImageView(container.context)
                    background.addView(imageView, LinearLayout.LayoutParams(-1, -1))
                    container.addView(background, -1, -1)
                    imageLoader?.loadFullScreenImage(imageView, images[position], resources.displayMetrics.widthPixels, background)
                    return background
                }

                override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                    container.removeView(item as View)
                }
            }
        }
        setContentView(pager)
    }
}
