/*
 * Brings local card templates up to date with the server. The local list is read, reduced to pairs
 * of id and updated_at, and sent in one request. Each template in the reply has its front and back
 * images downloaded before the template and its card design are created or updated locally.
 * Database access goes through singleton DAOs, each one locked, opened and closed around its use.
 * Any exception stops the rest of the sync.
 */
package solveto.thread;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solveto.db.DAOCardDesign;
import solveto.db.DAOTemplate;
import solveto.db.JSONParser;
import solveto.db.Template;
import solveto.utils.Utils;
import solveto.webservice.TemplateAPI;

/**
 * Synchronise les templates locaux avec le serveur, télécharge leurs images et enregistre leur design
 */
public class SyncTemplatesThread extends Thread{

    private Context context;

    public SyncTemplatesThread(Context ctx){
        this.context = ctx;
    }

    /**
     * Builds the request body: a template whose updated_at is null or "0" is left out, and every
     * other one becomes an object holding its server ID and updated_at.
     */
    private JSONArray createJsonTemplates(ArrayList<Template> mTemplates){
        JSONArray jArray = new JSONArray();

        for (Template template : mTemplates){
            if(template.getUpdatedAt() != null && !template.getUpdatedAt().equals("0")){
                JSONObject jsonTemplate = new JSONObject();
                try {
                    jsonTemplate.put("id", template.getServerID());
                    jsonTemplate.put("updated_at", template.getUpdatedAt());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jArray.put(jsonTemplate);
            }
        }
        return jArray;
    }

    @Override
    public void run() {

        try{
            DAOTemplate dao = DAOTemplate.getInstance(context);

            ArrayList<Template> mTemplates;
            // The list is read out under the lock and the database closed before the network call,
            // so no lock is held while waiting on the server.
            synchronized (dao){
                dao.open();
                mTemplates = dao.getAll();
                dao.close();
            }

            String res = TemplateAPI.sync(createJsonTemplates(mTemplates).toString());

            ArrayList<Template> mNewTemplates = JSONParser.parseTemplates(res);

            for (Template template : mNewTemplates){
                // Image files are named after the template name, so two templates with the same
                // name overwrite each other's images. A template whose images failed to come is
                // not saved, so the next sync asks for it again.
                File f = context.getFileStreamPath(template.getName() + "_front.jpg");
                if (!Utils.downloadImgFromUrl(template.getFrontUrl(), f))
                    continue;
                f = context.getFileStreamPath(template.getName() + "_back.jpg");
                if (!Utils.downloadImgFromUrl(template.getBackUrl(), f))
                    continue;

                int id;

                synchronized (dao){
                    dao.open();
                    if(!dao.exists(template)){
                        dao.create(template);
                    }
                    else{
                        dao.update(template);
                    }

                    // The local ID is read back after the create or update, because the design row
                    // is keyed by it.
                    id = dao.get(template).getID();

                    dao.close();
                }

                DAOCardDesign daoCardDesign = DAOCardDesign.getInstance(context);

                synchronized (daoCardDesign){
                    daoCardDesign.open();
                    // The design is created with the type "Template" when none exists for this ID;
                    // otherwise the existing one is updated.
                    if(!daoCardDesign.existsTemplate(id)){
                        daoCardDesign.create(template.getCardDesign(), id, "Template");
                    }
                    else{
                        daoCardDesign.updateTemplate(template.getCardDesign(), id);
                    }

                    daoCardDesign.close();
                }
            }
        }
        catch (Exception e){
            // A single failure, whether network, parsing or database, abandons every template not
            // yet handled.
            e.printStackTrace();
        }
    }
}
