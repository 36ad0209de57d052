import com.jalvono.ecp.api.PlmObject;
import com.jalvono.ecp.api.PlmRelation;
import com.jalvono.ecp.api.PlmRequest;
import com.jalvono.ecp.api.PlmResponse;
import com.jalvono.ecp.api.PlmSession;
import com.jalvono.ecp.api.impl.PlmImplHelper;
import com.jalvono.ecp.fm.webfs.WebFileServerClient;
import com.jalvono.sd.cifclient.CifClient;

import java.io.File;
import java.util.Iterator;

//
// Checks a document in with the file named on the command line, then downloads the file again into another folder.
// Usage: CheckInExample <file> <download folder>, with the system property ifs.url giving the web file server.
//
public class CheckInExample {

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]).getAbsoluteFile();
        CifClient client = new CifClient();
        PlmSession session = client.plmLogin("http://localhost:7001/Agile", "admin", "secret");

        PlmRequest request = client.plmCreateRequest();
        PlmObject document = client.plmAddObject(request);
        client.plmSetAttribute(document, "number", "D-100");
        PlmRelation relation = client.plmAddFileAttachment(document, client.plmAddFile());
        client.plmSetAttribute(relation, "filepath", file.getParent());
        client.plmSetAttribute(relation, "filename", file.getName());
        client.plmSetAttribute(relation, CifClient.CIFDEFAULTFILESIZESTR, String.valueOf(file.length()));

        PlmResponse response = client.plmCheckIn(session, request);
        client.plmDumpResponseXML(response);

        // download the checked-in files into the other folder
        PlmRequest download = PlmImplHelper.createRequest(response, "document.download", true, true);
        File folder = new File(args[1]);
        folder.mkdirs();
        for (Iterator oIter = download.getData().getObjects().iterator(); oIter.hasNext();) {
            for (Iterator rIter = ((PlmObject) oIter.next()).getRelations().iterator(); rIter.hasNext();) {
                ((PlmRelation) rIter.next()).setAttributeValue("filepath", folder.getAbsolutePath());
            }
        }
        new WebFileServerClient(session).downloadFile(download);
        System.out.println("downloaded " + new File(folder, file.getName()) + " (" + new File(folder, file.getName()).length() + " bytes)");
        client.plmCloseSession(session);
    }
}
