/*
 * Wraps a real LayoutInflater and delegates to it. Every view inflated from a resource id is
 * passed through TranslationsXmlProcessor.processViewXml before it is returned. Inflation from a
 * raw XmlPullParser skips that step, since there is no resource id to pass. Filter, factories,
 * context and cloning all go to the wrapped inflater, so those settings live there. Build it with
 * from(context) or a constructor that takes the real inflater, because the context-only
 * constructor leaves mLayoutInflater unset.
 */
package online.lanvavex.app

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.xmlpull.v1.XmlPullParser

class LanvaVexLayoutInflater : LayoutInflater {
    /**
     * Reading this before a wrapping constructor sets it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mLayoutInflater: LayoutInflater

    constructor(context: Context?) : super(context)

    /**
     * The superclass gets a null context, but getContext is overridden to return the wrapped
     * inflater's context.
     */
    constructor(realLayoutInflater: LayoutInflater) : this(null as Context?) {
        this.mLayoutInflater = realLayoutInflater
    }

    constructor(realLayoutInflater: LayoutInflater, context: Context?) : this(context) {
        this.mLayoutInflater = realLayoutInflater
    }

    /**
     * Returns the wrapped inflater's clone unwrapped, so views inflated through the clone skip the
     * translation step.
     */
    override fun cloneInContext(newContext: Context): LayoutInflater {
        return mLayoutInflater.cloneInContext(newContext)
    }

    override fun setFilter(filter: LayoutInflater.Filter?) {
        mLayoutInflater.setFilter(filter)
    }

    override fun getContext(): Context {
        return mLayoutInflater.context
    }

    override fun getFilter(): LayoutInflater.Filter {
        return mLayoutInflater.filter
    }

    override fun inflate(resource: Int, root: ViewGroup?): View {
        return TranslationsXmlProcessor.processViewXml(
            resource,
            mLayoutInflater.inflate(resource, root)
        )
    }

    override fun inflate(parser: XmlPullParser, root: ViewGroup?): View {
        return mLayoutInflater.inflate(parser, root)
    }

    override fun inflate(resource: Int, root: ViewGroup?, attachToRoot: Boolean): View {
        return TranslationsXmlProcessor.processViewXml(
            resource,
            mLayoutInflater.inflate(resource, root, attachToRoot)
        )
    }

    override fun inflate(parser: XmlPullParser, root: ViewGroup?, attachToRoot: Boolean): View {
        return mLayoutInflater.inflate(parser, root, attachToRoot)
    }

    override fun setFactory2(factory: LayoutInflater.Factory2?) {
        mLayoutInflater.setFactory2(factory)
    }

    override fun setFactory(factory: LayoutInflater.Factory?) {
        mLayoutInflater.setFactory(factory)
    }

    /**
     * onCreateView is protected in LayoutInflater, so reflection with setAccessible calls the
     * wrapped instance's version. A null result fails the cast to View.
     */
    override fun onCreateView(name: String?, attrs: AttributeSet?): View {
        val method = LayoutInflater::class.java.getDeclaredMethod(
            "onCreateView", String::class.java, AttributeSet::class.java
        )
        method.isAccessible = true
        return method.invoke(mLayoutInflater, name, attrs) as View
    }

    /**
     * Uses the same reflective delegation for the overload that takes a parent view.
     */
    override fun onCreateView(parent: View?, name: String?, attrs: AttributeSet?): View {
        val method = LayoutInflater::class.java.getDeclaredMethod(
            "onCreateView", View::class.java, String::class.java, AttributeSet::class.java
        )
        method.isAccessible = true
        return method.invoke(mLayoutInflater, parent, name, attrs) as View
    }

    companion object {

        /**
         * Wraps the platform inflater for context so resource inflation goes through translation.
         */
        fun from(context: Context): LayoutInflater {
            val realLayoutInflater = LayoutInflater.from(context)
            return LanvaVexLayoutInflater(realLayoutInflater, context)
        }
    }
}
