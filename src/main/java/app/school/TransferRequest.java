/*
 * The transfer form of one student: the student as the site knows them, the target school chosen
 * on the form, the guardian's details and the reason. Every field is text and starts empty; the
 * form and the applicant read fill them.
 */
package app.school;

public final class TransferRequest {
    public String session = "";
    public String studentId = "";
    public String studentCode = "";
    public String studentName = "";
    public String nationalId = "";
    public String birthDate = "";
    public String classCode = "";
    public String schoolCode = "";
    public String directorate = "";
    public String districtName = "";
    public String administration = "";
    public String dependency = "";
    public String school = "";
    public String guardianName = "";
    public String guardianId = "";
    public String guardianAddress = "";
    public String guardianMobile = "";
    public String phone = "";
    public String email = "";
    public String transferReason = "";
    public String checkedKey = "";
    public String exportStatus = "";
    public String lastError = "";
    public String lastError2 = "";
}
