/*
 * Runs a two-step checklist flow in one container. An equipment picker fragment comes first, and
 * the checklist fragment replaces it once equipment is chosen. The chosen equipment is kept in the
 * activity and is available through getEquipment.
 */
package com.alroro.application.activity

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.fragment.checklist.ChecklistFragment
import com.alroro.application.fragment.checklist.ChecklistSelectEquipmentFragment
import com.alroro.application.json.EquipmentJson

class ChecklistActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(KmApplication.wrapContext(newBase!!))
    }

    /**
     * Null until onEquipmentSelected is called.
     */
    private var mEquipment : EquipmentJson? = null

    fun getEquipment() : EquipmentJson? {
        return mEquipment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checklist)
    }

    /**
     * Because this runs in onStart, every return to the foreground puts the picker back, even over
     * the checklist. mEquipment keeps its last value.
     */
    override fun onStart() {
        super.onStart()

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.activity_checklist_container, ChecklistSelectEquipmentFragment())
                .commit()
    }

    /**
     * Stores the selection before swapping fragments, so getEquipment already returns it when the
     * checklist fragment is created.
     */
    fun onEquipmentSelected(equipment : EquipmentJson) {
        mEquipment = equipment
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.activity_checklist_container, ChecklistFragment())
                .commit()
    }
}
