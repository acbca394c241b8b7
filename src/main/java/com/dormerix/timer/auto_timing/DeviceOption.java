package com.dormerix.timer.auto_timing;

import com.dormerix.model.DeviceSchema;

// A phone device in the trigger pickers, shown by its name.
class DeviceOption {
    final DeviceSchema schema;

    DeviceOption(DeviceSchema schema) {
        this.schema = schema;
    }

    @Override
    public String toString() {
        return schema.getName() != null ? schema.getName() : "Device " + schema.getId();
    }
}
