/*
 * Shows Bluetooth devices in a RecyclerView, one card per device with its name and hardware
 * address on two lines, and passes a tapped card's device to the listener given at construction.
 * The adapter keeps the caller's list object itself, and getDevicesList returns that same object,
 * so a caller that changes the list must notify the adapter for the rows to match.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ua.com.peltador.bluetooth_chess.R;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.DevicesViewHolder> {
    Context context;
    ArrayList<BluetoothDevice> devicesList;
    DeviceClickListener deviceClickListener;

    public interface DeviceClickListener {
        void onDeviceClick(BluetoothDevice device);
    }

    public DevicesAdapter(Context context, ArrayList<BluetoothDevice> devicesList, DeviceClickListener deviceClickListener) {
        this.context = context;
        this.devicesList = devicesList;
        this.deviceClickListener = deviceClickListener;
    }

    @NonNull
    @Override
    public DevicesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new DevicesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final DevicesViewHolder holder, int position) {
        // The device is captured for this bind, so the click listener below reports the device the
        // row showed when it was bound; a recycled holder gets a new listener on its next bind.
        final BluetoothDevice device = devicesList.get(position);

        // getName can return null for a device with no known name, and string concatenation then
        // shows "null" above the address.
        holder.deviceNameTextView.setText(device.getName() + "\n" + device.getAddress());

        holder.deviceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed, and taps are then ignored.
                if (deviceClickListener != null) {
                    deviceClickListener.onDeviceClick(device);
                }
            }
        });
    }

    public ArrayList<BluetoothDevice> getDevicesList() {
        return devicesList;
    }

    @Override
    public int getItemCount() {
        return devicesList.size();
    }

    public class DevicesViewHolder extends RecyclerView.ViewHolder {
        TextView deviceNameTextView;
        CardView deviceCard;

        public DevicesViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceNameTextView = itemView.findViewById(R.id.deviceNameTextView);
            deviceCard = itemView.findViewById(R.id.deviceCard);
        }
    }
}
