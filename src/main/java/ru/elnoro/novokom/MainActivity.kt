/*
 * Hosts the main screen. It binds the header views of activity_main, makes the toolbar the action
 * bar and measures the theme's action bar height in pixels.
 */
package ru.elnoro.novokom

import android.os.Bundle
import android.util.TypedValue

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar

class MainActivity : AppCompatActivity() {
    lateinit var ablHeader: AppBarLayout
    lateinit var ctlHeader: CollapsingToolbarLayout
    lateinit var mtHeader: MaterialToolbar
    var actionBarHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ablHeader = findViewById(R.id.ablHeader)
        ctlHeader = findViewById(R.id.ctlHeader)
        mtHeader = findViewById(R.id.mtHeader)
        // The toolbar is the action bar, so the fragments' options menus show in it.
        setSupportActionBar(mtHeader)

        val typedValue = TypedValue()
        // When the theme lacks actionBarSize, resolveAttribute returns false and actionBarHeight
        // stays 0. Otherwise the dimension is converted to pixels: e.g. 56dp at density 2 gives
        // 112.
        if (theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
    }

    companion object {
        var todosFragment: TodosFragment? = null
    }
}
