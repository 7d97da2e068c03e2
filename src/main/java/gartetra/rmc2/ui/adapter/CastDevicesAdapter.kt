/*
 * Lists cast targets in a RecyclerView, shows a check icon on the selected one and passes taps to
 * the OnDeviceSelected callback. The devices setter picks a default selection,
 * selectedDeviceWithName moves the selection by label, and every change redraws all rows.
 */
package gartetra.rmc2.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.io.Serializable

import gartetra.rmc2.R
import gartetra.rmc2.ext.inflate

class CastDevicesAdapter(val OnDeviceSelected: (Device) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<CastDevicesAdapter.DeviceHolder>() {

    var devices : List<Device>? = null
            set(value) {
                // A default is chosen only while no list is set (at first, or after null was
                // assigned); replacing one list with another keeps the current selectedDevice.
                if (field == null){
                    if ((value?.count()?:0) > 0){
                        selectedDevice = value!![0]
                    }
                }
                field = value
                notifyDataSetChanged()
            }

    var selectedDevice : Device? = null

    /**
     * If no device has that label, the selection and the rows stay unchanged; with duplicate
     * labels the first match wins.
     */
    fun selectedDeviceWithName(name: String){
        devices?.find {
            it.label == name
        }?.let {
            selectedDevice = it
            notifyDataSetChanged()
        }
    }

    class DeviceHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
        val view = parent.inflate(R.layout.view_castdevices, false)
        return DeviceHolder(view)
    }

    override fun getItemCount() = devices?.size?:0

    override fun onBindViewHolder(holder: DeviceHolder, position: Int) {

        devices?.get(position)?.let {

            holder.itemView.findViewById<TextView>(R.id.txtDevice).text = it.label

            when (it.type){

                CastDevicesAdapter.Device.Type.LocalDevice -> holder.itemView.findViewById<ImageView>(R.id.deviceIcon).setImageResource(R.drawable.icon_phone)

                CastDevicesAdapter.Device.Type.Chromecast -> holder.itemView.findViewById<ImageView>(R.id.deviceIcon).setImageResource(R.drawable.icon_chromecast)
            }

            // Compared by identity, so the check shows only for the same Device object, not for
            // another one with an equal label.
            holder.itemView.findViewById<ImageView>(R.id.deviceCheck).visibility = if (it === selectedDevice) View.VISIBLE else View.GONE

            holder.itemView.setOnClickListener { _ ->
                if (it !== selectedDevice){
                    // Tapping an unselected row clears the selection before the callback runs, so
                    // after the redraw no row is checked until the caller sets selectedDevice or
                    // calls selectedDeviceWithName.
                    selectedDevice = null
                    OnDeviceSelected(it)
                    notifyDataSetChanged()
                }
            }

        }

    }

    class Device(val type: CastDevicesAdapter.Device.Type, val label: String, val originalObject: Any) : Serializable {
        enum class Type {
            LocalDevice,
            Chromecast
        }
        class EmptyObj
    }


}
