/*
 * Builds the activity's whole screen in code: a fixed header with icon, title and network label, a
 * divider line, then a scrolling body. The constructor calls setContentView, so creating it
 * replaces the activity's content, and the system-bar, cutout and keyboard insets become padding
 * on the root. The other methods create styled views and attach each one through add, which gives
 * full width and dp margins. By default they go to body or, when given, to a card. Screens are
 * rebuilt by calling clear and then adding views again.
 */
package app.prireren.wallet.testnet

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class WalletViews(val activity: Activity) {
    val ink = Color.rgb(245, 239, 232)
    val muted = Color.rgb(177, 183, 195)
    val coral = Color.rgb(255, 163, 141)
    private val bg = Color.rgb(12, 16, 23)
    private val panelColor = Color.rgb(21, 28, 39)
    private val lineColor = Color.rgb(54, 64, 79)

    /**
     * Root view that stacks the header, the divider and the scroll view top to bottom.
     */
    private val outer = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(bg)
    }
    val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = ScrollView(activity)

    init {
        // Drawing edge to edge needs API level 30 or later; the listener below then supplies the
        // padding the system would otherwise apply.
        activity.window.setDecorFitsSystemWindows(false)
        outer.setOnApplyWindowInsetsListener { v, insets ->
            val systemBars = insets.getInsets(
                WindowInsets.Type.systemBars()
                    or WindowInsets.Type.displayCutout()
                    or WindowInsets.Type.ime(),
            )
            // Padding covers bars, cutout and keyboard together, so the body shrinks above an open
            // keyboard; insets are returned unconsumed.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        outer.addView(
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(20), dp(8), dp(20), dp(8))
                addView(ImageView(activity).apply {
                    setImageResource(R.drawable.app_icon)
                    // A null description lets screen readers skip the decorative icon.
                    contentDescription = null
                }, LinearLayout.LayoutParams(dp(38), dp(38)))
                // Zero width with weight 1 gives the title all leftover space, which pushes the
                // network label to the right edge.
                addView(text("PRIREREN  /  Wallet", 17, ink, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(text("Sepolia testnet", 13, coral))
            },
        )
        outer.addView(View(activity).apply { setBackgroundColor(lineColor) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
        body.setPadding(dp(19), dp(20), dp(19), dp(35))
        scroll.addView(body)
        // Zero height with weight 1 makes the scroll view fill whatever height the header and
        // divider leave.
        outer.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        activity.setContentView(outer)
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 1 dp is 2.625 + 0.5 = 3.125, giving 3.
     */
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Rounded rectangle with a 1 dp border in lineColor, used for cards, buttons and fields.
     */
    private fun box(fill: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(1), lineColor)
    }

    /**
     * size is in sp, since the textSize setter takes scaled pixels; every line gets 2 dp of extra
     * spacing.
     */
    fun text(value: String, size: Int = 16, color: Int = ink, bold: Boolean = false): TextView =
        TextView(activity).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color)
            if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setLineSpacing(dp(2).toFloat(), 1f)
        }

    /**
     * Children fill the parent's width; top and bottom are margins in dp.
     */
    fun add(view: View, parent: LinearLayout = body, top: Int = 8, bottom: Int = 0) {
        parent.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top); bottomMargin = dp(bottom) })
    }

    fun paragraph(value: String, parent: LinearLayout = body): TextView =
        text(value, 15, muted).also { add(it, parent) }

    fun heading(value: String, parent: LinearLayout = body): TextView =
        text(value, 31, ink, true).also { add(it, parent, top = 4) }

    fun address(value: String, parent: LinearLayout = body): TextView =
        text(value, 15).apply {
            setTypeface(Typeface.MONOSPACE)
            setTextIsSelectable(true)
            add(this, parent)
        }

    /**
     * The card attaches itself to body at once, so callers fill it afterwards by passing it as
     * parent.
     */
    fun card(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = box(panelColor, 16)
        setPadding(dp(17), dp(13), dp(17), dp(18))
        add(this, top = 14)
    }

    fun button(label: String, parent: LinearLayout = body, primary: Boolean = false, action: () -> Unit): Button =
        Button(activity).apply {
            text = label
            isAllCaps = false
            textSize = 16f
            // Primary buttons show dark background-coloured text on a coral fill; others show
            // light text on the panel colour.
            setTextColor(if (primary) bg else ink)
            minHeight = dp(48)
            background = box(if (primary) coral else panelColor, 10)
            setOnClickListener { action() }
            add(this, parent, top = 10)
        }

    fun input(
        label: String,
        parent: LinearLayout = body,
        secret: Boolean = false,
        decimal: Boolean = false,
    ): EditText {
        // The label is added before the field, 14 dp above it, and the field follows 4 dp below
        // the label.
        add(text(label, 14, muted), parent, top = 14)
        return EditText(activity).apply {
            setTextColor(ink)
            setHintTextColor(muted)
            textSize = 16f
            // Decimal fields get a number keypad with a point but no sign; text fields never offer
            // suggestions and are multi-line when secret, URI-style otherwise.
            inputType = (if (decimal) {
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    if (secret) InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_TEXT_VARIATION_URI
            })
            if (secret) {
                minLines = 2
                maxLines = 4
                // Asks the keyboard not to learn typed words and keeps the field and its children
                // out of autofill.
                imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            } else {
                setSingleLine()
            }
            // The typed text is not saved in instance state, so it is not restored after the
            // activity is recreated.
            setSaveEnabled(false)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = box(bg, 8)
            contentDescription = label
            add(this, parent, top = 4)
        }
    }

    /**
     * Only body is emptied; the header stays, and the view scrolls back to the top for the next
     * screen.
     */
    fun clear() {
        body.removeAllViews()
        scroll.scrollTo(0, 0)
    }
}
