/*
 * Holds one paper entry: label resource id, side lengths and a selection flag.
 */
package com.ralrerix.android.dossier.ui.view.export

data class PaperSize(var paper:Int, val longSide : Double, val shortSide : Double, var checked : Boolean = false){

}
