/*
 * Reads phone numbers and emails from the device address book and SIM card, sends them to a web
 * service that returns the registered contacts, saves those locally, and reports them one by one
 * to a callback on the UI thread. descubrirContactosAsync is the entry point: it may run a cleanup
 * of contacts without messages, then starts a background task that reads contacts, queries the web
 * service and stores the results in that order. A static flag keeps a second discovery from
 * starting while one runs. Name lookups try the phone number in the address book and then the SIM,
 * then the email, and finally the stored name.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IContactosService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.ArrayList;

public class ContactosService implements IContactosService{
    /**
     * Static, so every instance shares it; it is set when a discovery starts and cleared in
     * onPostExecute, and any call in between returns at once without starting a task or calling
     * the callback.
     */
    public static boolean _descubriendoContactos=false;

    /**
     * Returns two lists: index 0 holds phone numbers and index 1 holds email addresses. Numbers
     * are read only for contacts whose HAS_PHONE_NUMBER is "1" or parses as true, while emails are
     * queried for every contact. Address-book numbers and emails are added as read, duplicates
     * included.
     */
    public ArrayList<ArrayList<String>> getTelefonosMail()throws Exception {
        ArrayList<ArrayList<String>> lista=new ArrayList<ArrayList<String>>();
        lista.add(new ArrayList<String>());
        lista.add(new ArrayList<String>());
        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        String _ID = ContactsContract.Contacts._ID;
        String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

        Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
        String EMAIL_CONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
        String EMAIL = ContactsContract.CommonDataKinds.Email.DATA;

        ContentResolver contentResolver = ApplicationService.getAppContext().getContentResolver();

        Cursor cursor = contentResolver.query(CONTENT_URI, null,
                null, null, null);

        // Loop for every contact in the contact list
        while ((cursor != null)&&(cursor.moveToNext())) {

            String contactId = cursor.getString(cursor.getColumnIndex(_ID));

            String hasPhoneNumber = cursor
                    .getString(cursor.getColumnIndex(HAS_PHONE_NUMBER));

            if (Boolean.parseBoolean(hasPhoneNumber)||hasPhoneNumber.equals("1")) {
                Cursor phoneCursor = ApplicationService.getAppContext().getContentResolver()
                        .query(PHONE_CONTENT_URI, null,
                                CONTACT_ID + " = " + contactId, null, null);

                while ((phoneCursor != null)&&(phoneCursor.moveToNext())) {

                    String phoneNumber = phoneCursor
                            .getString(phoneCursor
                                    .getColumnIndex(PHONE_NUMBER));

                    lista.get(0).add(phoneNumber);
                }
                phoneCursor.close();

            }
            //comprobar la tarjeta SIM
            ArrayList<String> telefonosSIM=this.getSIMTelefonos();
            // The SIM numbers are re-read and merged on each contact pass; indexOf skips any
            // number already present, so later passes add nothing new, and with no contacts at all
            // no SIM number is added.
            for(String t:telefonosSIM)
            {
                if(lista.get(0).indexOf(t)==-1)//si no existe el telefono, lo añado a la lista
                    lista.get(0).add(t);
            }

            // Find Emails of the contacts
            Cursor emailCursor = ApplicationService.getAppContext().getContentResolver()
                    .query(EMAIL_CONTENT_URI, null,
                            EMAIL_CONTACT_ID + " = " + contactId, null,
                            null);

            while ((emailCursor != null)&&(emailCursor.moveToNext())) {

                String email = emailCursor.getString(emailCursor
                        .getColumnIndex(EMAIL));

                lista.get(1).add(email);
            }

            emailCursor.close();

        }
        cursor.close();
        return(lista);
    }

    private ArrayList<String> getSIMTelefonos() {
        ArrayList<String> telefonos = new ArrayList<String>();
        try {
            Cursor sim = ApplicationService.getAppContext().getContentResolver().query(Uri.parse("content://icc/adn"), null, null, null, null);
            while ((sim != null) && (sim.moveToNext())) {
                String telefono = sim.getString(sim.getColumnIndex("number"));
                telefonos.add(telefono);
            }
            sim.close();
        }
        catch(Exception ex){
            Services.logger().debug("ContactosService.getSIMTelefono","No se pueden leer contactos de la SIM: " + ex.getMessage());
        }
        return telefonos;
    }

    public void descubrirContactosAsync(IAction<ContactoModel> alFinalizar){
        if (_descubriendoContactos)
            return;
        _descubriendoContactos=true;
        /* --------------- BORRADO DATOS ANTIGUOS -------------------- */
        // Lo ejecuto 1 vez, para borrar datos antiguos y hacer limpieza.
        SharedPreferences prefs = ApplicationService.getAppContext().getSharedPreferences("limpieza",Context.MODE_PRIVATE);
        // Cleanup runs while the "limpio" preference is not true, and a missing preferences object
        // also counts as not clean; the flag is only written after a discovery task finishes, so
        // cleanup repeats on each call until one completes.
        boolean ejecutarFunction = prefs!=null ? !prefs.getBoolean("limpio",false) : true;
        if(ejecutarFunction)
        {
            try {
                // A cleanup failure is only logged; discovery goes on regardless.
                LocalStorageServices.DatabaseService().eliminarContactosSinMensajes();
            }catch (Exception e){
                Services.logger().debug("ContactosService::",e.toString());
            }
        }

        /* --------------- CARGA DESCARGA ACTUALIZACIÓN -------------------- */
        class DescubrirContactosAsync extends AsyncTask<Void,ContactoModel,Void> {
            private IAction<ContactoModel> _delegado;
            public DescubrirContactosAsync(IAction<ContactoModel> delegado){
                _delegado=delegado;
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the UI thread. Each registered contact is saved locally before it
                    // is published, so the callback only sees stored contacts. An exception at any
                    // step is logged and skips the remaining contacts, but onPostExecute still
                    // runs.
                    ArrayList<ArrayList<String>> telMail=PhoneServices.contactos().getTelefonosMail();
                    ArrayList<ContactoModel> registrados=WebServiceServices.Web().getContactosRegistrados(telMail);
                    for(ContactoModel cm:registrados){
                        LocalStorageServices.contactos().guardarContacto(cm);
                        publishProgress(cm);
                    }
                }
                catch (Exception ex){
                    Services.logger().registrarExcepcion(ex);
                }
                return(null);
            }
            @Override
            protected void onProgressUpdate(ContactoModel...nuevoContacto){
                // Runs on the UI thread once per published contact, in the order the web service
                // returned them.
                if (_delegado!=null)
                    _delegado.Do(nuevoContacto[0]);
            }
            @Override
            protected void onPostExecute(Void result) {
                try {
                    SharedPreferences settings = ApplicationService.getAppContext().getSharedPreferences("limpieza", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("limpio", true);
                    editor.commit();
                    // The end-of-load null is sent even when the background step stopped on an
                    // exception.
                    if (_delegado!=null)
                        // se avisa con null para informar de que ha finalizado la carga inicial
                        _delegado.Do(null);
                }
                catch (Exception ex){
                    Services.logger().registrarExcepcion(ex);
                }
                finally {
                    // The finally block clears the guard even when saving the preference or the
                    // callback throws, so a later call can start a new discovery.
                    _descubriendoContactos=false;
                }
            }
        }
        DescubrirContactosAsync asyncTask=new DescubrirContactosAsync(alFinalizar);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tries the phone number first and then the email, returning the first non-null name found;
     * null or blank fields are skipped. If neither lookup finds a name, the model's own nombre is
     * returned unchanged. Example: telefono "  " and a mail present in the address book yields
     * that contact's display name.
     */
    public String getNombreContactoPorTelefonoOMail(ContactoModel contacto){
        //intento buscarlo
        if(contacto.telefono!=null&&!contacto.telefono.trim().equals("")) {
            String nombre=getContactName(contacto.telefono);
            if(nombre!=null)return(nombre);
        }
        if(contacto.mail!=null&&!contacto.mail.trim().equals("")) {
            String nombre=getContactNameByEmail(contacto.mail);
            if (nombre!=null)
                return(nombre);
        }
        return(contacto.nombre);
    }

    /**
     * Looks up the display name through PhoneLookup, with the number URI-encoded into the path,
     * and takes the first row's name. When nothing matches, the SIM is searched instead. Errors
     * are logged and give null.
     */
    private String getContactName(String phoneNumber) {

        String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};

        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String contactName=null;
        try {
            Cursor cursor = ApplicationService.getAppContext().getContentResolver().query(uri, projection, null, null, null);
            if ((cursor != null)&&(cursor.moveToFirst()))
                contactName = cursor.getString(0);
            if (cursor != null) {
                cursor.close();
            }
            if (contactName == null) {
                contactName = getContactNameFromSIM(phoneNumber);
            }
        }catch(Exception ex){
            Services.logger().registrarExcepcion(ex);
        }
        return contactName;
    }

    /**
     * Scans SIM entries and stops at the first whose number equals the given string exactly,
     * character for character; no match or an error gives null.
     */
    private String getContactNameFromSIM(String numero)
    {
        String nombre=null;
        try{
            Cursor sim = ApplicationService.getAppContext().getContentResolver().query(Uri.parse("content://icc/adn"), null, null, null, null);
            while((sim != null)&&(sim.moveToNext()))
            {
                String simNumber=sim.getString(sim.getColumnIndex("number"));
                if (simNumber.equals(numero)) {
                    nombre = sim.getString(sim.getColumnIndex("name"));
                    break;
                }
            }
            if (sim!=null)
                sim.close();
        }catch(Exception ex){
            Services.logger().debug("ContactosService.getContactNameFromSIM","No se puede obtener el nombre de contacto de la SIM: " + ex.getMessage());
        }
        return nombre;
    }

    /**
     * Works in two steps: it finds the contact id of the first email row equal to the address
     * (passed as a bound argument), then reads that contact's DISPLAY_NAME from the contacts
     * table. If no row has the email, the second query is skipped and null is returned; exceptions
     * are logged and also give null.
     */
    private String getContactNameByEmail(String mail){
        String id=null;
        String nombre=null;
        try {
            Cursor emails = ApplicationService.getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.DATA + " = ?", new String[]{mail}, null);
            if ((emails != null)&&(emails.moveToFirst()))
                id = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
            emails.close();
            if (id!=null) {
                Cursor nombres = ApplicationService.getAppContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = '" + id + "'", null, null);
                if ((nombres != null)&&(nombres.moveToFirst()))
                    nombre = nombres.getString(nombres.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                nombres.close();
            }
        }
        catch (Exception ex){
            Services.logger().registrarExcepcion(ex);
        }
        return(nombre);
    }
}
