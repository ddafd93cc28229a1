/*
 * Gives MicroEmulator a UI factory whose event dispatcher repaints the full 132 by 176 display,
 * while the six other factory methods hand off to J2SEDevice's own factory.
 */
package phone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Stand-in for the target phone, named by device.xml beside this file. As on the phone,
 * Canvas.serviceRepaints paints at once in the thread that calls it, so the game's own loop
 * drives its frames; MicroEmulator's stock device would paint only in its event thread.
 */
public class PhoneDevice extends J2SEDevice
{
    private final UIFactory factory = new UIFactory()
    {
        public EventDispatcher createEventDispatcher(Display display)
        {
            EventDispatcher dispatcher = new EventDispatcher()
            {
                public void serviceRepaints()
                {
                    DeviceFactory.getDevice().getDeviceDisplay().repaint(0, 0, 132, 176);
                }
            };
            Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
            thread.setDaemon(true);
            thread.start();
            return dispatcher;
        }

        public AlertUI createAlertUI(Alert alert)
        {
            return PhoneDevice.super.getUIFactory().createAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas)
        {
            return PhoneDevice.super.getUIFactory().createCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command)
        {
            return PhoneDevice.super.getUIFactory().createCommandUI(command);
        }

        public FormUI createFormUI(Form form)
        {
            return PhoneDevice.super.getUIFactory().createFormUI(form);
        }

        public ListUI createListUI(List list)
        {
            return PhoneDevice.super.getUIFactory().createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox)
        {
            return PhoneDevice.super.getUIFactory().createTextBoxUI(textBox);
        }
    };

    public UIFactory getUIFactory()
    {
        return factory;
    }
}
